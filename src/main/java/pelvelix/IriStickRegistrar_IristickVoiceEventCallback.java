/*
 * Forwards voice events from the manager's callback interface to a managed peer in the Mono
 * Android runtime. Loading the class registers its single native method. Constructing exactly this
 * class activates the peer, and onVoiceEvent hands the string straight to native code.
 */
package pelvelix;

public class IriStickRegistrar_IristickVoiceEventCallback
	implements
		mono.android.IGCUserPeer,
		com.beldanix.onsight.iristick.IristickManager.IristickManagerVoiceEventCallback
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onVoiceEvent:(Ljava/lang/String;)V:GetOnVoiceEvent_Ljava_lang_String_Handler:Com.Beldanix.Onsight.Iristick.IristickManager/IIristickManagerVoiceEventCallbackInvoker, JavaSupportLibrary\n" +
			"";
		mono.android.Runtime.register ("BeldaNix.MCA.IriStickRegistrar+IristickVoiceEventCallback, Main", IriStickRegistrar_IristickVoiceEventCallback.class, __md_methods);
	}


	public IriStickRegistrar_IristickVoiceEventCallback ()
	{
		super ();
		// A subclass skips activation here.
		if (getClass () == IriStickRegistrar_IristickVoiceEventCallback.class)
			mono.android.TypeManager.Activate ("BeldaNix.MCA.IriStickRegistrar+IristickVoiceEventCallback, Main", "", this, new java.lang.Object[] {  });
	}


	public void onVoiceEvent (java.lang.String voiceEvent)
	{
		n_onVoiceEvent (voiceEvent);
	}

	private native void n_onVoiceEvent (java.lang.String voiceEvent);

	/**
	 * The list is created on the first add, and it keeps added objects reachable until it is
	 * cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null check handles a clear that comes before any add.
		if (refList != null)
			refList.clear ();
	}
}
