/*
 * Receives operations when they register and again when they complete.
 */
package issf.issfnews.android.library.operation;

public interface OperationOwner {

	public void registerOperation(final Operation<?> operation);
	
	public void operationComplete(final Operation<?> operation);
}
