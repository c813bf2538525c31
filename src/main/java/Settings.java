/*
 * Keeps sound, difficulty, special balls and unlocked level in record 1 of one store, as a boolean
 * and three ints. load reads the values in the same order that save writes them, so the two must
 * change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The sound flag, difficulty, special balls and unlocked level, kept in one record.
 */
public final class Settings {
	public static boolean soundEnabled = true;
	private static final String STORE = "qlines.settings";

	public static void load() {
		try {
			// If the store or record is missing, the current values stay. A failure partway leaves
			// the values already read in place.
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			soundEnabled = in.readBoolean();
			GameBase.difficulty = in.readInt();
			GameBase.spawnChance = in.readInt();
			GameBase.unlockedLevel = in.readInt();
			store.closeRecordStore();
		} catch (Exception e) { }
	}

	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(soundEnabled);
			out.writeInt(GameBase.difficulty);
			out.writeInt(GameBase.spawnChance);
			out.writeInt(GameBase.unlockedLevel);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// The first save adds the record, which gets id 1; later saves overwrite that id,
			// which is the one load reads.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
