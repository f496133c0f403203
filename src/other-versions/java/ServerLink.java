/*
 * Session that talks to the game server over App's connection stream. update sends a timestamped
 * ping about every 15 seconds. readPacket turns each known packet id into one or more posted
 * Events and returns false for ids it does not handle. Most send methods write an opcode byte,
 * sometimes followed by a value, then flush. Every write to the stream here holds connection.lock,
 * so frames from different threads never interleave. handleUpdate and sendIntEvent report their
 * results as events 1 and 2.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ServerLink extends Session {

	private long timeOffset;
	private long lastPingTime = 0;

	public final void update() {
		super.update();
		long now;
		// lastPingTime is set only after a ping has been flushed, so a failed write is tried again
		// on the next update.
		if ((now = System.currentTimeMillis()) - lastPingTime > 15000) {
			synchronized(App.getInstance().connection.lock) {
				try {
					DataOutputStream o;
					(o = new DataOutputStream(App.getInstance().connection)).writeByte(155); // 0x9b = 155
					o.writeLong(now);
					o.flush();
					lastPingTime = now;
				}
				catch (IOException e) {
				}
			}
		}
	}

	public final boolean readPacket(int d, DataInputStream dis) throws IOException {
		switch(d) {
                // messages from server
                case -102:
                        // timeOffset is the local clock minus the long received; getRemainingTime
                        // subtracts it from 22000.
                        timeOffset = System.currentTimeMillis() - dis.readLong();
                        return true;

		case 56:
			Event event = Event.obtain(4);
                        event.index = dis.readByte();
			post(event);
			return true;

		case 57:
			int pi_b = dis.readByte();
			event = Event.obtain(5);
			event.index = (byte) pi_b;
			post(event);
			return true;

		case 58:
			event = Event.obtain(6);
			// Room ids are P4-, the app's room prefix, a dash and the id from the packet; the id
			// is stored on App as well as posted.
			event.roomId = new StringBuffer().append("P4-").append(App.getInstance().roomPrefix).append("-").append(dis.readUTF()).toString();
			App.getInstance().setRoomId(event.roomId);
			post(event);
			return true;

		case 59:
			post(Event.obtain(7));
			return true;

		case 60:
			event = Event.obtain(8);
			event.number = dis.readInt();
			event.index = dis.readByte();
			post(event);
			return true;

		case 62:
			// A count byte, then that many value and index byte pairs, each posted as its own
			// event 9.
			int _count = dis.readByte();
			for (int i = 0; i < _count; i++) {
				event = Event.obtain(9);
				event.value = dis.readByte();
				event.index = dis.readByte();
				post(event);
			}
			return true;

		case 63:
			event = Event.obtain(10);
			event.text = dis.readUTF();
			post(event);
			return true;

		case 64:
			event = Event.obtain(11);
			event.first = dis.readInt();
			event.second = dis.readInt();
                        event.third = dis.readInt();
			post(event);
			return true;

		case 65:
			event = Event.obtain(12);
			event.number = dis.readInt();
			post(event);
			return true;

		case 66:
			event = Event.obtain(13);
			event.index = dis.readByte();
			post(event);
			return true;

		case 67:
			int _m = dis.readByte();
			int f = -1;
			// sharedOwner ends up true for zero entries, false for one, and for two or more only
			// if every entry has the same number; e.g. numbers 5, 5, 7 give false.
			sharedOwner = _m != 1;
			int l = _m;
			for (int e = 0; e < l; e++) {
				event = Event.obtain(14);
				event.number = dis.readInt();
				event.index = dis.readByte();
				event.extra = dis.readByte();
				post(event);
				if (e == 0) f = event.number;
				else if (f != event.number) sharedOwner = false;
			}
			return true;

		case 68:
			event = Event.obtain(15);
			event.index = dis.readByte();
			boolean isHost = dis.readBoolean();
			// The host flag becomes number 0 for the host and -1 otherwise.
			if (isHost) event.number = 0;
			else event.number = -1;
			post(event);
			return true;

		case 69:
			event = Event.obtain(24);
			event.index = dis.readByte();
			post(event);
			return true;

		case 70:
			event = Event.obtain(16);
			event.index = dis.readByte();
			post(event);
			return true;

		case 71:
			event = Event.obtain(17);
			event.index = dis.readByte();
			post(event);
			return true;

		case 74:
			event = Event.obtain(18);
			event.index = dis.readByte();
			event.text = dis.readUTF();
			post(event);
			return true;

		case 75:
			event = Event.obtain(19);
			event.number = dis.readInt();
			event.index = dis.readByte();
			post(event);
			return true;

		case 76:
			event = Event.obtain(20);
			event.index = dis.readByte();
			event.label = dis.readUTF();
			event.number = dis.readInt();
			post(event);
			return true;

		case 78:
			event = Event.obtain(21);
			event.number = dis.readShort();
			post(event);
			return true;

		case 79:
			post(Event.obtain(22));
			return true;

		case 82:
			event = Event.obtain(23);
			event.index = dis.readByte();
			post(event);
			return true;
		
		case 83:
			// dirtyFlags marks seats 0 to 9 by bit. The seats are walked twice in order, starting
			// after startSeat, and each marked seat gets an event 9 on each pass.
			int dirtyFlags = dis.readShort();
			int loadedGlobal = 0;
			int global[] = new int[2];
			int i = state.startSeat;
			for (int p = 0; p < 2; p++) {
				for (int h = 0; h < 10; h++) {
					i = (i + 1) % 10;
					if ((dirtyFlags & (1 << i)) != 0) {
						event = Event.obtain(9);
						event.index = (byte) i;
						// Only the local seat carries data: its two bytes are read once, on the
						// first visit, and pass p posts byte p, while other seats get -1. E.g.
						// startSeat 3, localSeat 5 and bits 5 and 7: pass 0 posts seat 5 with the
						// first byte, then seat 7 with -1, and pass 1 does the same with the
						// second byte. No bytes are read unless the local seat's bit is set.
						if (i == state.localSeat) {
							if (loadedGlobal == 0) {
								global[0] = dis.readByte();
								global[1] = dis.readByte();
								loadedGlobal = 1;
							}
							event.value = (byte) global[p];
						} else
							event.value = -1;
						post(event);
					}
				}
			}
			return true;

		case 84:
			event = Event.obtain(25);
			event.index = dis.readByte();
			event.number = dis.readInt();
			post(event);
			return true;

		case 85:
			post(Event.obtain(26));
			return true;

		case 86:
			event = Event.obtain(27);
			event.number = dis.readInt();
			event.index = dis.readByte();
			post(event);
			return true;

		case 87:
			post(Event.obtain(28));
			return true;
		}
		return false;
	}

	public final void handleUpdate(int err, long score, long seed, byte level) {
		Event event = Event.obtain(1);
		// On success the score and seed are stored and the level goes in index.
		if (err == 0) {
			event.status = 0;
			event.index = level;
			state.setScore((int) score);
			state.seed = (int) seed;
		} else {
                        // When online and rejoining, a failure sends setLevel again for the local
                        // seat and leaves status as obtained; otherwise status 1 marks the error.
                        // The event is posted either way.
                        if (Mode.current() == Mode.online && state.rejoin) {
                                setLevel(state.localSeat);
                        } else
                                event.status = 1;
		}
		post(event);
	}

	public final void sendIntEvent(int err, int data) {
		Event event = Event.obtain(2);
		// Status is 0 for success and 1 for any error code, with the data passed on in number.
		if (err == 0)
			event.status = 0;
		else
			event.status = 1;
		event.number = data;
		post(event);
	}

	public final void setPaused(boolean paused) {
		// Pausing updates the Session first, then tells the connection.
		super.setPaused(paused);
		App.getInstance().connection.applyPaused(paused);
	}

	public final void setDelay(int delay) {
		App.getInstance().connection.applyDelay((long) delay);
	}

	public final void setLevel(int level) {
		App.getInstance().connection.applyLevel(level);
	}

	public final void sendClose() {
		synchronized(App.getInstance().connection.lock) {
			try {
				DataOutputStream o;
				(o = new DataOutputStream(App.getInstance().connection)).writeByte(5);
				o.flush();
			}
			catch (IOException e) {
			}
		}
	}

	public final void sendHello() {
		synchronized(App.getInstance().connection.lock) {
			try {
				DataOutputStream o;
				(o = new DataOutputStream(App.getInstance().connection)).writeByte(6);
				o.flush();
			}
			catch (IOException e) {
			}
		}
	}

	public final void sendText(String text) {
		App.getInstance().connection.queueText(text);
	}

	public final void sendScore(int score) {
		// Input is reset before the score goes out, whether or not the write succeeds.
		game.resetInput();
		synchronized(App.getInstance().connection.lock) {
			try {
				DataOutputStream o;
				(o = new DataOutputStream(App.getInstance().connection)).writeByte(2);
				o.writeInt(score);
				o.flush();
			}
			catch (IOException e) {
			}
		}
	}

	public final void sendKey(int key) {
		game.resetInput();
		synchronized(App.getInstance().connection.lock) {
			try {
                                int ev;

				DataOutputStream o = new DataOutputStream(App.getInstance().connection);
			        // Key 1 sends 0x4 and key 2 sends 0x1; key 4 sends the same code as key 2 when
			        // settings.mirrored is set, and the same as key 1 otherwise.
			        switch (key) {
				case 1:
					ev = 0x4;
					break;
				case 2:
					ev = 0x1;
					break;
				case 4:
                                        if (settings.mirrored)
                                                ev = 0x1;
                                        else
                                                ev = 0x4;
                                        break;
				default:
					// unknown keys write nothing but still flush
					o.flush();
					return;
                                }
				o.writeByte(ev);
				o.flush();
			}
			catch (IOException e) {
			}
		}
	}

	public final void sendPauseRequest() {
		synchronized(App.getInstance().connection.lock) {
			try {
				DataOutputStream o;
				(o = new DataOutputStream(App.getInstance().connection)).writeByte(104); // 0x68 = 104
				o.flush();
			}
			catch (IOException e) {
			}
		}
	}

	public final void sendResume() {
		synchronized(App.getInstance().connection.lock) {
			try {
				DataOutputStream o;
				(o = new DataOutputStream(App.getInstance().connection)).writeByte(105); // 0x69 = 105
				o.flush();
			}
			catch (IOException e) {
			}
		}
	}

	public final void sendFlag(boolean flag) {
		synchronized(App.getInstance().connection.lock) {
			try {
				DataOutputStream o;
				(o = new DataOutputStream(App.getInstance().connection)).writeByte(8);
				// Opcode 8 followed by one boolean byte; sendMute and sendVisible use the same
				// shape with opcodes 7 and 211.
				o.writeBoolean(flag);
				o.flush();
			}
			catch (IOException e) {
			}
		}
	}

	public final void sendMute(boolean flag) {
		synchronized(App.getInstance().connection.lock) {
			try {
				DataOutputStream o;
				(o = new DataOutputStream(App.getInstance().connection)).writeByte(7);
				o.writeBoolean(flag);
				o.flush();
			}
			catch (IOException e) {
			}
		}
	}

	public final void sendVisible(boolean flag) {
		synchronized(App.getInstance().connection.lock) {
			try {
				DataOutputStream o;
				(o = new DataOutputStream(App.getInstance().connection)).writeByte(211); // 0xd3 = 211
				o.writeBoolean(flag);
				o.flush();
			}
			catch (IOException e) {
			}
		}
	}

	public final boolean isReady() {
		return true;
	}

	public final long getRemainingTime() {
		// E.g. a received long 1000 less than the local clock gives 22000 - 1000 = 21000.
		return 22000 - timeOffset;
	}
}
