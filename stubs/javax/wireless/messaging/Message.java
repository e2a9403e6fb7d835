/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.Message, which no registry
 * serves: only the members the program calls.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
