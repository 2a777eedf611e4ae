// Stand-in for kotlin.jvm.internal.DefaultConstructorMarker of the Kotlin standard library, the marker
// type of default-argument constructors. The served kotlin-stdlib declares it package-private, so
// Java code cannot name it.
package kotlin.jvm.internal;

public final class DefaultConstructorMarker {

    private DefaultConstructorMarker() {
    }
}
