/**
 * A synchronized FIFO of messages in a circular array that starts at 32 slots and doubles when
 * full, copying the wrapped contents so the oldest lands at index 0. dequeue and peek return null
 * when empty instead of blocking, and head resets to 0 whenever the queue empties. enqueue, clear
 * and wakeWaiters call notifyAll so threads waiting on the queue's monitor wake up.
 */
final class MessageQueue {
	private Message[] buffer = new Message[32];
	private int head;
	private int count;

	public synchronized void enqueue(Message message) {
		if (count == buffer.length) {
			Message[] grown = new Message[buffer.length * 2];
			int firstPart = Math.min(count, buffer.length - head);
			System.arraycopy(buffer, head, grown, 0, firstPart);
			System.arraycopy(buffer, 0, grown, firstPart, count - firstPart);
			buffer = grown;
			head = 0;
		}
		int index = (head + count) % buffer.length;
		buffer[index] = message;
		count++;
		notifyAll();
	}

	public synchronized Message dequeue() {
		if (count == 0) {
			return null;
		}
		Message message = buffer[head];
		buffer[head] = null;
		head = (head + 1) % buffer.length;
		count--;
		if (count == 0) {
			head = 0;
		}
		return message;
	}

	public synchronized Message peek() {
		return count == 0 ? null : buffer[head];
	}

	public synchronized int size() {
		return count;
	}

	public synchronized boolean isEmpty() {
		return count == 0;
	}

	public synchronized void clear() {
		while (count > 0) {
			dequeue();
		}
		notifyAll();
	}

	public synchronized void wakeWaiters() {
		notifyAll();
	}
}
