/*
 * Seven named states for an operation's status.
 */
package issf.issfnews.android.library.operation;

public enum OperationState{
	
	INITIALIZED,
	PAUSED,
	ACTIVE,
	COMPLETED,
	FAILED,
	CANCELLED,
	SUSPENDED
}
