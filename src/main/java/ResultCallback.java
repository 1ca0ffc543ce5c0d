/**
 * Receives an asynchronous result as a status code plus an object.
 */
public interface ResultCallback {
	void onResult(int code, Object result);
}
