/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.TextMessage, which no registry
 * serves: only the members the program calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
