/*
 * Joins Hype under the given name and logs its activity: start hands Hype the context, an app
 * identifier, the name as announcement bytes and this object as state, network and message
 * observer, then starts it. From then on Hype drives everything through the callbacks, each of
 * which prints one line tagged with the name; the only action taken is a greeting sent to each
 * instance found.
 */
package com.lantavel.hype.example;

import android.content.Context;

import com.lantavel.hype.Error;
import com.lantavel.hype.Hype;
import com.lantavel.hype.Instance;
import com.lantavel.hype.Message;
import com.lantavel.hype.MessageInfo;
import com.lantavel.hype.MessageObserver;
import com.lantavel.hype.NetworkObserver;
import com.lantavel.hype.StateObserver;

/**
 * The example app: the code an app writes to use Hype. It greets every instance it finds and
 * prints what it receives and what becomes of its greetings.
 */
public final class Greeter implements StateObserver, NetworkObserver, MessageObserver {

    /**
     * Serves three ways: as the announcement bytes, as the log prefix and as part of the greeting
     * text.
     */
    private final String name;

    public Greeter(String name) {
        this.name = name;
    }

    public void start(Context context) {
        Hype.setContext(context);
        Hype.setAppIdentifier("8a3c11f0");
        // Encoded with the platform charset, the same one describe uses to turn announcements back
        // into text.
        Hype.setAnnouncement(this.name.getBytes());
        Hype.addStateObserver(this);
        Hype.addNetworkObserver(this);
        Hype.addMessageObserver(this);
        Hype.start();
    }

    private void print(String line) {
        System.out.println("[" + this.name + "] " + line);
    }

    /**
     * A missing announcement prints as empty parentheses, so a peer announcing "peer two" shows as
     * its identifier followed by " (peer two)".
     */
    private static String describe(Instance instance) {
        String announcement = instance.getAnnouncement() != null ? new String(instance.getAnnouncement()) : "";
        return instance.getStringIdentifier() + " (" + announcement + ")";
    }

    public void onHypeStart() { this.print("started as " + describe(Hype.getHostInstance())); }
    public void onHypeStop(Error error) { this.print("stopped"); }
    public void onHypeFailedStarting(Error error) { this.print("failed starting: " + error.getDescription()); }
    public void onHypeReady() { }
    public void onHypeStateChange() { }
    /**
     * Returning null supplies no access token.
     */
    public String onHypeRequestAccessToken(int reason) { return null; }

    public void onHypeInstanceFound(Instance instance) {
        this.print("found " + describe(instance));
        // The returned message's identifier is printed so the later sent, delivered or failed
        // lines for it can be matched.
        Message message = Hype.send(("Hello from " + this.name + "!").getBytes(), instance, true);
        this.print("sending greeting " + message.getIdentifier());
    }

    public void onHypeInstanceLost(Instance instance, Error error) { this.print("lost " + describe(instance)); }
    public void onHypeInstanceResolved(Instance instance) { }
    public void onHypeInstanceFailResolving(Instance instance, Error error) { }

    public void onHypeMessageReceived(Message message, Instance sender) {
        this.print("received \"" + new String(message.getData()) + "\" from " + describe(sender));
    }

    public void onHypeMessageFailedSending(MessageInfo info, Instance receiver, Error error) {
        this.print("failed sending " + info.getIdentifier() + ": " + error.getDescription());
    }

    public void onHypeMessageSent(MessageInfo info, Instance receiver, float progress, boolean done) {
        // Progress is cut to a whole percent, not rounded: 0.999 prints 99%, so only 1.0 gives
        // 100%.
        this.print("sent " + info.getIdentifier() + " " + (int) (progress * 100) + "%" + (done ? ", done" : ""));
    }

    public void onHypeMessageDelivered(MessageInfo info, Instance receiver, float progress, boolean done) {
        this.print("delivered " + info.getIdentifier() + " " + (int) (progress * 100) + "%" + (done ? ", done" : ""));
    }
}
