// Stand-in for the Android system MIDI service and two devices, which these machines lack; not
// part of the app. Registered for every Robolectric run (tests and the start command) through
// META-INF/services, with the shadows of the ports listed in robolectric.properties: a synth with
// one input port keeps the bytes it is sent; a controller with one output port sends
// controllerSend's bytes to the app's connected receiver, on another thread. The real MidiManager
// and MidiDevice run on it unchanged.
package com.garrivio.keyboard.stubs;

import android.media.midi.*;
import android.os.*;
import com.android.internal.midi.MidiDispatcher;
import java.io.*;
import java.util.Map;
import java.util.concurrent.*;
import org.robolectric.annotation.*;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public class FakeMidi extends IMidiManager.Default {
  static MidiDeviceInfo synth, controller;
  static ByteArrayOutputStream synthIn;
  static Map<Object, MidiReceiver> controllerOuts; // open ports

  public static class Plugin implements TestEnvironmentLifecyclePlugin { // in META-INF/services
    @Override public void onSetupApplicationState() {
      synth = info(1, "Test Synth", new String[] {"in"}, new String[0]);
      controller = info(2, "Test Controller", new String[0], new String[] {"out"});
      synthIn = new ByteArrayOutputStream();
      controllerOuts = new ConcurrentHashMap<>();
      ShadowServiceManager.addBinderService("midi", IMidiManager.class, new FakeMidi());
    }
  }

  static MidiDeviceInfo info(int id, String name, String[] ins, String[] outs) {
    Bundle props = new Bundle();
    props.putString(MidiDeviceInfo.PROPERTY_NAME, name);
    return new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, id, ins.length, outs.length, ins, outs,
        props, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
  }

  public static byte[] synthBytes() { return synthIn.toByteArray(); }

  public static void controllerSend(byte[] msg) throws Exception {
    for (MidiReceiver port : controllerOuts.values()) {
      byte[] packet = new byte[1024]; // data at 1, as from the port's reader thread
      System.arraycopy(msg, 0, packet, 1, msg.length);
      FutureTask<?> task = new FutureTask<>(() -> {
        port.send(packet, 1, msg.length, System.nanoTime());
        return null;
      });
      new Thread(task, "MidiOutputPort").start();
      task.get(); // waits; rethrows what the app's receiver threw
    }
  }

  @Override public MidiDeviceInfo[] getDevices() { return new MidiDeviceInfo[] {synth, controller}; }

  @Override public MidiDeviceInfo[] getDevicesForTransport(int t) {
    return t == MidiManager.TRANSPORT_MIDI_BYTE_STREAM ? getDevices() : new MidiDeviceInfo[0];
  }

  @Override public void openDevice(IBinder client, MidiDeviceInfo info, IMidiDeviceOpenCallback cb)
      throws RemoteException {
    cb.onDeviceOpened(new IMidiDeviceServer.Default() {
      @Override public FileDescriptor openInputPort(IBinder t, int n) {
        return n < info.getInputPortCount() ? new FileDescriptor() : null;
      }
      @Override public FileDescriptor openOutputPort(IBinder t, int n) {
        return n < info.getOutputPortCount() ? new FileDescriptor() : null;
      }
    }, new Binder());
  }

  @Implements(MidiInputPort.class) // to the synth, not to its descriptor
  public static class In {
    boolean closed;

    @Implementation protected void onSend(byte[] b, int offset, int count, long t) throws IOException {
      if (closed) throw new IOException("MidiInputPort is closed");
      synthIn.write(b, offset, count);
    }

    @Implementation protected void onFlush() {}

    @Implementation protected void close() { closed = true; }
  }

  @Implements(MidiOutputPort.class) // from controllerSend, not from its descriptor
  public static class Out {
    @RealObject MidiOutputPort real;

    @Implementation protected void __constructor__(IMidiDeviceServer s, IBinder t, FileDescriptor f, int n) {
      MidiDispatcher dispatcher = new MidiDispatcher(); // the real connect() adds to it
      ReflectionHelpers.setField(real, "mDispatcher", dispatcher);
      controllerOuts.put(this, dispatcher);
    }

    @Implementation protected void close() { controllerOuts.remove(this); }
  }
}
