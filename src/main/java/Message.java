/*
 * Holds one packet: a type byte plus either an output stream for building it or an input stream
 * over received bytes, tagged with the connection generation it belongs to.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Message {

	public byte type;
	/**
	 * Defaults to the generation current when the object is made.
	 */
	int connectionId = GameConnection.getInstance().getGeneration();
	private ByteArrayOutputStream outBuffer = null;
	private DataOutputStream output = null;
	private ByteArrayInputStream inBuffer = null;
	private DataInputStream input = null;

	public Message() {
	}

	public Message(byte type){
		this.type = type;
		outBuffer = new ByteArrayOutputStream();
		output = new DataOutputStream(outBuffer);
	}

	public Message(byte type, byte[] data) {
		this(type, data, GameConnection.getInstance().getGeneration());
	}

	/**
	 * Incoming packets update GameConfig only if their generation is still current, so packets
	 * from a replaced connection change nothing.
	 */
	Message(byte type, byte[] data, int connectionId) {
		this.connectionId = connectionId;
		this.type = type;
		inBuffer = new ByteArrayInputStream(data);
		input = new DataInputStream(inBuffer);
		if (GameConnection.getInstance().matchesGeneration(connectionId)) {
			GameConfig.applyPacket(type, data);
		}
	}

	/**
	 * Only the type-only constructor creates a buffer; on other messages outBuffer is null here.
	 */
	public final byte[] toByteArray() {
		return outBuffer.toByteArray();
	}

	public final DataInputStream getInput() {
		return input;
	}

	public final DataOutputStream getOutput() {
		return output;
	}

	/**
	 * Closes whichever streams exist; IOExceptions are ignored.
	 */
	public final void closeStreams() {
		try {
			if(input!=null){
				input.close();
			}
			if(output == null){
				return;
			}
			output.close();
		} catch (IOException e) {
		}
	}
}
