// Stand-in for the app runtime's peer interface (mono.android): the app's runtime is the host and
// is not part of this library. Generated glue classes implement it.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
