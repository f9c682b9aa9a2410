/*
 * Callback base whose four methods do nothing, so subclasses override only the callbacks they
 * need.
 */
package com.dornevan.app.managers;

import java.util.List;

public class RemoteCallbackListener<E> {
	
	public void gotObject(E object, Exception ex) {
		
	}
	
	public void gotListOfObjects(List<E> response, Exception ex) {
		
	}
	
	public void gotSuccess(Boolean success, Exception ex) {
		
	}
	
	public void gotProgress(int progress, int bytesTotal) {
		
	}
	
}
