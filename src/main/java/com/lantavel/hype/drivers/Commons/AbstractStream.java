package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.Stream;
import com.lantavel.hype.drivers.StreamListener;
import com.lantavel.hype.drivers.ErrorListener;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Base class for classes implementing the {@link Stream} interface. Descendants are required to
 * implement {@link #performOpen()}.
 * <p>
 * The stream delegate set with {@link #setStreamDelegate(StreamListener)} is notified when the
 * receiver opens, closes, fails opening or changes state. The invalidation delegate is given on
 * construction and can be replaced with {@link #setInvalidationDelegate(ErrorListener)}.
 */
public abstract class AbstractStream implements Stream, DriverCallbacks, StreamListener {
  private String                    identifier;
  private int                       transportType;
  private boolean                   reliable;
  private StateManager              stateManager;
  /**
   * Both delegates are held weakly, so this stream never keeps them alive. Once one is collected,
   * its getter returns null and the notifications meant for it are skipped.
   */
  private WeakReference<StreamListener> streamDelegateRef;
  private WeakReference<ErrorListener>          invalidationDelegateRef;

  public AbstractStream(String identifier, int transportType, boolean reliable, ErrorListener invalidationDelegate) {
    this.identifier = identifier;
    // The state manager is given this object and drives the DriverCallbacks methods below
    // (onStart, onStarted, onStopped and the rest).
    this.stateManager = new StateManager(this);
    this.transportType = transportType;
    this.reliable = reliable;

    setInvalidationDelegate(invalidationDelegate);
  }

  @Override
  public StreamState getState() {
    return StreamState.fromInt(stateManager.getState().getValue());
  }

  /**
   * Final, so that subclasses take part in opening only through performOpen.
   */
  @Override
  public final void onStart(Map metadata) {
    performOpen();
  }

  @Override
  public final void onStarted() {
    StreamListener streamDelegate;
    if((streamDelegate = getStreamDelegate()) != null) streamDelegate.opened(this);
  }

  @Override
  public final void onStopped(Error error) {
    StreamListener streamDelegate;
    if((streamDelegate = getStreamDelegate()) != null) streamDelegate.closed(this, error);
  }

  /**
   * Subclasses have no close hook (their link ends with its connector), so the stop completes
   * at once.
   */
  @Override
  public final void onStop() {
    closed(this, null);
  }

  @Override
  public final void onFailedStarting(Error error) {
    StreamListener streamDelegate;
    if((streamDelegate = getStreamDelegate()) != null) streamDelegate.failedOpening(this, error);
  }

  @Override
  public final void onStateChanged() {
    StreamListener streamDelegate;
    if((streamDelegate = getStreamDelegate()) != null) streamDelegate.changedState(this);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void open(Map metadata) {
    stateManager.start(metadata);
  }

  @Override
  public void close() {
    stateManager.stop();
  }

  @Override
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public int getTransportType() {
    return transportType;
  }

  @Override
  public StreamListener getStreamDelegate() {
    return streamDelegateRef != null ? streamDelegateRef.get() : null;
  }

  @Override
  public void setStreamDelegate(StreamListener streamDelegate) {
    // Passing null stores a reference to null, so getStreamDelegate then returns null and
    // notifications stop.
    streamDelegateRef = new WeakReference<>(streamDelegate);
  }

  @Override
  public ErrorListener getInvalidationDelegate() {
    return invalidationDelegateRef != null ? invalidationDelegateRef.get() : null;
  }

  @Override
  public void setInvalidationDelegate(ErrorListener invalidationDelegate) {
    invalidationDelegateRef = new WeakReference<>(invalidationDelegate);
  }

  @Override
  public boolean isReliable() {
    return reliable;
  }

  /**
   * Does whatever it takes for this stream to connect to the other side.
   */
  public abstract void performOpen();

  /**
   * These StreamListener events feed the state manager rather than the delegate. The delegate
   * hears of them through the DriverCallbacks methods above.
   */
  @Override
  public void opened(Stream stream) {
    stateManager.onStarted();
  }

  @Override
  public void closed(Stream stream, Error err) {
    stateManager.onStopped(err);
  }

  @Override
  public void failedOpening(Stream stream, Error err) {
    stateManager.onFailed(err);
  }

  /**
   * The stream given is passed on rather than this, so a change reported for another stream keeps
   * its source.
   */
  @Override
  public void changedState(Stream stream) {
    StreamListener streamDelegate;
    if((streamDelegate = getStreamDelegate()) != null) streamDelegate.changedState(stream);
  }
}
