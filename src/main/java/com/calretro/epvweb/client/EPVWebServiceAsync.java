/*
 * Callback form of EPVWebService, delivering the descriptor XML asynchronously.
 */
package com.calretro.epvweb.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface EPVWebServiceAsync
{
	void getStudyDescriptor(String uid, AsyncCallback<String> callback);
}
