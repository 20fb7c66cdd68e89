package local.preservation.chaosrings3;

/* Minimal R stub. */
public final class R {
    private R() {}
}
