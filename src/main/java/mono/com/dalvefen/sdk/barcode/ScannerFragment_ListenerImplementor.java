/*
 * Bridges the barcode scanner fragment's listener callbacks from Java to a managed peer in the
 * Mono Android runtime. Loading the class registers it and its native method table under a managed
 * type name. The constructor then activates the managed peer, and each listener method passes its
 * arguments unchanged to a native method. refList keeps objects passed to monodroidAddReference
 * strongly reachable until monodroidClearReferences is called.
 */
package mono.com.dalvefen.sdk.barcode;

public class ScannerFragment_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dalvefen.sdk.barcode.ScannerFragment.Listener
{
	public static final String __md_methods;
	static {
		// There is one newline-terminated entry per native method, and each signature must match
		// its declaration. For example, the result array appears as
		// [Lcom/dalvefen/sdk/barcode/ScanResult;.
		__md_methods = 
			"n_onError:()V:GetOnErrorHandler:Com.Dalvefen.Sdk.Barcode.ScannerFragment/IListenerInvoker, BarcodeSDKBinding\n" +
			"n_onScanResult:(Landroid/graphics/Bitmap;[Lcom/dalvefen/sdk/barcode/ScanResult;)V:GetOnScanResult_Landroid_graphics_Bitmap_arrayLcom_dalvefen_sdk_barcode_ScanResult_Handler:Com.Dalvefen.Sdk.Barcode.ScannerFragment/IListenerInvoker, BarcodeSDKBinding\n" +
			"";
		// Registration ties this class to the managed type, and each entry names the handler
		// getter and invoker type for its native method.
		mono.android.Runtime.register ("Com.Dalvefen.Sdk.Barcode.ScannerFragment+IListenerImplementor, BarcodeSDKBinding", ScannerFragment_ListenerImplementor.class, __md_methods);
	}


	public ScannerFragment_ListenerImplementor ()
	{
		super ();
		// Activation runs only when the object is exactly this class, not a subclass.
		if (getClass () == ScannerFragment_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dalvefen.Sdk.Barcode.ScannerFragment+IListenerImplementor, BarcodeSDKBinding", "", this, new java.lang.Object[] {  });
	}


	public void onError ()
	{
		n_onError ();
	}

	private native void n_onError ();


	public void onScanResult (android.graphics.Bitmap bitmap, com.dalvefen.sdk.barcode.ScanResult[] results)
	{
		n_onScanResult (bitmap, results);
	}

	private native void n_onScanResult (android.graphics.Bitmap bitmap, com.dalvefen.sdk.barcode.ScanResult[] results);

	/**
	 * The list is created on the first add, and clearing empties it without discarding it.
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
		// The null check covers a clear that comes before any add.
		if (refList != null)
			refList.clear ();
	}
}
