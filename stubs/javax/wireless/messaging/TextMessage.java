/*
 * Stand-in for the phone's JSR-120 messaging API (javax.wireless.messaging): a text message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
