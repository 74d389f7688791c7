/*
 * Keeps one game snapshot as the single record of the record store named temp, reading and writing
 * the static state of GameCanvas.game and BattleCanvas directly. save packs that state into fixed
 * byte offsets, with multi-byte numbers high byte first. load unpacks the same offsets, and
 * loadProgress reads only the first two bytes. All methods share the store field: each opens it,
 * works, then closeStore releases it, and record store failures end as no save, no change or a 0
 * result.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveManager {
	RecordStore store = null;
	byte[] buffer;

	SaveManager() {

	}

	/**
	 * Opening with create set to true makes a missing store empty instead of failing, so the
	 * answer depends only on whether a record exists; the store is closed again before returning.
	 */
	public boolean hasSave() {
		boolean hasSave = false;
		try {

			store = RecordStore.openRecordStore("temp", true);
			if (store.enumerateRecords(null, null, false).hasNextElement()) {
				hasSave = true;
			} else
				hasSave = false;
			closeStore();
		} catch (RecordStoreException rse) {
		}

		return hasSave;

	}

	// Packs the game state into a single 2540-byte record
	public void save() {
		// Offsets: 0 stage, 1 nation, 2-2353 map tiles, 2354-2356 counters, 2357 morale, 2358-2361
		// treasury, 2362-2365 population and idle people, 2366-2401 nine goods, 2402-2411 five
		// troop counts, 2412-2531 five army slots, 2532 action code, 2533-2538 warning lines, 2539
		// tax rate.
		buffer = new byte[2540];
		// A NullPointerException while packing abandons the save with nothing written, because the
		// record is only added after packing finishes.
		try {
			buffer[0] = (byte) GameCanvas.game.stage;
			buffer[1] = (byte) GameCanvas.game.nation;
			for (int i = 0; i < 2352; i++) {
				buffer[i + 2] = BattleCanvas.mapTiles[i];
			}
			for (int i = 0; i < 3; i++) {
				buffer[i + 2354] = (byte) BattleCanvas.counters[i];
			}
			buffer[2357] = (byte) BattleCanvas.morale;
			// A treasury of 1000 is written as 0, 0, 3, 0xE8.
			buffer[2358] = ((byte) ((BattleCanvas.treasury >> 24) & 0xFF));
			buffer[2359] = ((byte) ((BattleCanvas.treasury >> 16) & 0xFF));
			buffer[2360] = ((byte) ((BattleCanvas.treasury >> 8) & 0xFF));
			buffer[2361] = ((byte) (BattleCanvas.treasury & 0xFF));
			// Only the low 16 bits are kept, so values above 65535 do not come back unchanged.
			buffer[2362] = ((byte) ((BattleCanvas.population >> 8) & 0xFF));
			buffer[2363] = ((byte) (BattleCanvas.population & 0xFF));
			buffer[2364] = ((byte) ((BattleCanvas.idlePeople >> 8) & 0xFF));
			buffer[2365] = ((byte) (BattleCanvas.idlePeople & 0xFF));
			for (int i = 0; i < 9; i++) {
				buffer[2366 + (i * 4)] = ((byte) ((GameCanvas.game.goods[i] >> 24) & 0xFF));
				buffer[2367 + (i * 4)] = ((byte) ((GameCanvas.game.goods[i] >> 16) & 0xFF));
				buffer[2368 + (i * 4)] = ((byte) ((GameCanvas.game.goods[i] >> 8) & 0xFF));
				buffer[2369 + (i * 4)] = ((byte) (GameCanvas.game.goods[i] & 0xFF));
			}
			for (int i = 0; i < 5; i++) {
				buffer[2402 + (i * 2)] = ((byte) ((BattleCanvas.troops[i] >> 8) & 0xFF));
				buffer[2403 + (i * 2)] = ((byte) (BattleCanvas.troops[i] & 0xFF));
			}
			// Army slots of 24 bytes: treatyYears plus 10 when active, goodwill, then attack, range
			// and population as 4 bytes each, then five 2-byte troop counts.
			for (int i = 0; i < GameCanvas.game.nation + 3; i++) {
				// The flag is folded in as +10, and load splits it with / 10 and % 10, so
				// treatyYears must stay within 0..9.
				buffer[2412 + i * 24] = (byte) (GameCanvas.game.armies[i].treatyYears + (GameCanvas.game.armies[i].active ? 10
						: 0));
				buffer[2413 + i * 24] = (byte) GameCanvas.game.armies[i].goodwill;

				buffer[2414 + i * 24] = (byte) ((GameCanvas.game.armies[i].attack >> 24) & 0xFF);
				buffer[2415 + i * 24] = (byte) ((GameCanvas.game.armies[i].attack >> 16) & 0xFF);
				buffer[2416 + i * 24] = (byte) ((GameCanvas.game.armies[i].attack >> 8) & 0xFF);
				buffer[2417 + i * 24] = (byte) ((GameCanvas.game.armies[i].attack) & 0xFF);

				buffer[2418 + i * 24] = (byte) ((GameCanvas.game.armies[i].range >> 24) & 0xFF);
				buffer[2419 + i * 24] = (byte) ((GameCanvas.game.armies[i].range >> 16) & 0xFF);
				buffer[2420 + i * 24] = (byte) ((GameCanvas.game.armies[i].range >> 8) & 0xFF);
				buffer[2421 + i * 24] = (byte) ((GameCanvas.game.armies[i].range) & 0xFF);

				buffer[2422 + i * 24] = (byte) ((GameCanvas.game.armies[i].population >> 24) & 0xFF);
				buffer[2423 + i * 24] = (byte) ((GameCanvas.game.armies[i].population >> 16) & 0xFF);
				buffer[2424 + i * 24] = (byte) ((GameCanvas.game.armies[i].population >> 8) & 0xFF);
				buffer[2425 + i * 24] = (byte) (GameCanvas.game.armies[i].population & 0xFF);

				for (int j = 0; j < 5; j++) {

					buffer[2426 + j * 2 + i * 24] = (byte) ((GameCanvas.game.armies[i].troops[j] >> 8) & 0xFF);
					buffer[2427 + j * 2 + i * 24] = (byte) (GameCanvas.game.armies[i].troops[j] & 0xFF);
				}
			}
			// Slots past nation + 3 are zeroed to the end of the 120-byte block: nation 0 writes
			// 72 bytes and clears 48, while nation 2 fills all five slots.
			if (GameCanvas.game.nation < 2)
				for (int i = (GameCanvas.game.nation + 3) * 24; i < 120; i++) {
					buffer[2412 + i] = 0;
				}
			buffer[2532] = (byte) GameCanvas.game.actionCode;
			for (int i = 0; i < 6; i++) {
				buffer[2533 + i] = (byte) GameCanvas.game.warningLines[i];
			}
			buffer[2539] = (byte) BattleCanvas.taxRate;
			// Deleting the whole store before adding keeps exactly one record, which load relies
			// on by reading the first enumerated id; hasSave has already closed the store, and
			// MIDP will not delete an open one.
			if (hasSave()) {
				deleteSave();
				store = RecordStore.openRecordStore("temp", true);
				store.addRecord(buffer, 0, buffer.length);
				closeStore();
			} else {
				store = RecordStore.openRecordStore("temp", true);
				store.addRecord(buffer, 0, buffer.length);
				closeStore();
			}

			buffer = null;
		} catch (NullPointerException e) {
		} catch (RecordStoreException rs) {
			closeStore();
		}

	}

	public void load() {
		try {
			store = RecordStore.openRecordStore("temp", true);
			buffer = new byte[2540];
			// With no record, nextRecordId throws InvalidRecordIDException, a
			// RecordStoreException, before any field is assigned.
			int id = store.enumerateRecords(null, null, false).nextRecordId();
			buffer = store.getRecord(id);
			GameCanvas.game.stage = buffer[0] & 0xFF;
			GameCanvas.game.nation = buffer[1] & 0xFF;
			for (int i = 0; i < 2352; i++) {
				BattleCanvas.mapTiles[i] = buffer[i + 2];
			}
			for (int i = 0; i < 3; i++) {
				BattleCanvas.counters[i] = buffer[2354 + i] & 0xFF;
			}
			BattleCanvas.morale = buffer[2357] & 0xFF;
			// Masks are needed because Java bytes are signed: 0xE8 reads as -24 and & 0xFF
			// restores 232, so 0, 0, 3, 0xE8 decodes to 768 + 232 = 1000.
			BattleCanvas.treasury = (((buffer[2358] << 24) & 0xFF000000)
					+ ((buffer[2359] << 16) & 0xFF0000)
					+ ((buffer[2360] << 8) & 0xFF00) + (buffer[2361] & 0xFF));
			BattleCanvas.population = ((buffer[2362] << 8) & 0xFF00) + (buffer[2363] & 0xFF);
			BattleCanvas.idlePeople = ((buffer[2364] << 8) & 0xFF00)
					+ (buffer[2365] & 0xFF);
			for (int i = 0; i < 9; i++) {
				GameCanvas.game.goods[i] = (((buffer[2366 + ((i) * 4)] << 24) & 0xFF000000)
						+ ((buffer[2367 + ((i) * 4)] << 16) & 0xFF0000)
						+ ((buffer[2368 + ((i) * 4)] << 8) & 0xFF00) + (buffer[2369 + ((i) * 4)] & 0xFF));
			}
			for (int i = 0; i < 5; i++) {
				BattleCanvas.troops[i] = ((buffer[2402 + i * 2] << 8) & 0xFF00)
						+ (buffer[2403 + i * 2] & 0xFF);
			}
			for (int i = 0; i < GameCanvas.game.nation + 3; i++) {
				// A stored 13 decodes as active with 3 treaty years; a stored 3 as inactive with
				// 3.
				GameCanvas.game.armies[i].active = (buffer[2412 + i * 24] / 10 == 1);
				GameCanvas.game.armies[i].treatyYears = buffer[2412 + i * 24] % 10 & 0xFF;
				GameCanvas.game.armies[i].goodwill = buffer[2413 + i * 24] & 0xFF;

				GameCanvas.game.armies[i].attack = (((buffer[2414 + i * 24] << 24) & 0xFF000000)
						+ ((buffer[2415 + i * 24] << 16) & 0xFF0000)
						+ ((buffer[2416 + i * 24] << 8) & 0xFF00) + (buffer[2417 + i * 24] & 0xFF));

				GameCanvas.game.armies[i].range = (((buffer[2418 + i * 24] << 24) & 0xFF000000)
						+ ((buffer[2419 + i * 24] << 16) & 0xFF0000)
						+ ((buffer[2420 + i * 24] << 8) & 0xFF00) + (buffer[2421 + i * 24] & 0xFF));

				GameCanvas.game.armies[i].population = (((buffer[2422 + i * 24] << 24) & 0xFF000000)
						+ ((buffer[2423 + i * 24] << 16) & 0xFF0000)
						+ ((buffer[2424 + i * 24] << 8) & 0xFF00) + (buffer[2425 + i * 24] & 0xFF));
				for (int j = 0; j < 5; j++) {
					GameCanvas.game.armies[i].troops[j] = ((buffer[2426 + j * 2 + i
							* 24] << 8) & 0xFF00)
							+ (buffer[2427 + j * 2 + i * 24] & 0xFF);
				}
			}
			// Read signed, so the -1 of no pending notice comes back as -1.
			GameCanvas.game.actionCode = buffer[2532];
			for (int i = 0; i < 6; i++) {
				GameCanvas.game.warningLines[i] = buffer[2533 + i] & 0xFF;
			}
			BattleCanvas.taxRate = buffer[2539] & 0xFF;

			buffer = null;
			closeStore();
		} catch (RecordStoreException ex) {
			closeStore();
		}
	}

	public int loadProgress() {
		int progress = 0;
		try {

			store = RecordStore.openRecordStore("temp", true);
			buffer = new byte[2540];
			int id = store.enumerateRecords(null, null, false).nextRecordId();
			buffer = store.getRecord(id);
			// + binds tighter than &, so this is (stage * 10 + nation) & 0xFF; stage 3 with nation
			// 1 gives 31.
			progress = buffer[0] * 10 + buffer[1] & 0xFF;
			buffer = null;
			closeStore();
		} catch (RecordStoreException ex) {
			closeStore();
		}
		return progress;
	}

	public void deleteSave() {
		try {

			// Removes the whole store, not just the record; a failure is only printed.
			RecordStore.deleteRecordStore("temp");
		} catch (RecordStoreException rs) {
			System.err.println(rs.getMessage());
		}
	}

	public void closeStore() {
		try {
			if (store != null) {

				store.closeRecordStore();
			}
		} catch (RecordStoreException ex) {
		}
	}
}
