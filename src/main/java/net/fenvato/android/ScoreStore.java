/*
 * Keeps per-level records in a private preferences file named "scores". init must run before any
 * other call. Single records are read and written by an exact key. The list queries scan every
 * stored key with a mode and difficulty prefix, parse each into numbers, sort by level, and then
 * page or filter the result.
 */
package net.fenvato.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This device's records, one per mode, difficulty and level, kept in preferences under
 * "mode_difficulty_level" as "score_stars".
 */
public final class ScoreStore {

	/**
	 * Null until init runs; any read or write before that throws.
	 */
	private static SharedPreferences prefs = null;

	private ScoreStore() {
	}

	public static void init(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("scores", Context.MODE_PRIVATE);
	}

	public static int getRecord(int level, int difficulty, int mode) {
		String value = prefs.getString(mode + "_" + difficulty + "_" + level, null);
		// Only the score part is returned, and a missing record reads as 0.
		return value == null ? 0 : TextUtil.toInt(value.split("_")[0]);
	}

	public static void saveRecord(int level, int difficulty, int mode, int score, int stars) {
		// Overwrites any earlier record for the key whatever its score; commit writes it before
		// returning.
		prefs.edit().putString(mode + "_" + difficulty + "_" + level, score + "_" + stars).commit();
	}

	/**
	 * The records of a mode and difficulty as "level_score_stars", sorted by level.
	 */
	private static List<String> entries(int mode, int difficulty, boolean ascending) {
		// The trailing underscore stops mode 1, difficulty 1 from matching keys of difficulty 10:
		// "1_10_3" does not start with "1_1_".
		String prefix = mode + "_" + difficulty + "_";
		List<int[]> rows = new ArrayList<int[]>();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				String[] value = ((String) e.getValue()).split("_");
				rows.add(new int[] { TextUtil.toInt(e.getKey().substring(prefix.length())),
					TextUtil.toInt(value[0]), TextUtil.toInt(value[1]) });
			}
		}
		// Sorting on the parsed number puts level 10 after level 2, where a text sort would put it
		// first.
		Collections.sort(rows, (a, b) -> Integer.compare(a[0], b[0]));
		if (!ascending) {
			Collections.reverse(rows);
		}
		List<String> result = new ArrayList<String>();
		for (int[] r : rows) {
			result.add(r[0] + "_" + r[1] + "_" + r[2]);
		}
		return result;
	}

	public static List<String> loadPage(int mode, int difficulty, int page, int count, boolean ascending) {
		List<String> all = entries(mode, difficulty, ascending);
		// Pages count from 1. With 14 entries and a count of 6, page 3 covers positions 12 to 14
		// and holds 2 entries; a page past the end comes back empty.
		int from = Math.min((page - 1) * count, all.size());
		// The sublist is copied into a new list that does not depend on the sorted list.
		return new ArrayList<String>(all.subList(from, Math.min(from + count, all.size())));
	}

	/**
	 * The records of level from and later, so a page that starts after from knows whether from is solved.
	 */
	public static List<String> getLevelEntries(int mode, int difficulty, int from) {
		List<String> result = new ArrayList<String>();
		for (String entry : entries(mode, difficulty, true)) {
			if (TextUtil.toInt(entry.split("_")[0]) >= from) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * "level_score" of the best record, or null when there is none.
	 */
	public static String getPlayerRecord(int mode, int difficulty) {
		String best = null;
		// Starting at -1 lets a score of 0 count. Because the comparison is strict, a tie keeps
		// the lower level.
		int bestScore = -1;
		for (String entry : entries(mode, difficulty, true)) {
			String[] parts = entry.split("_");
			if (TextUtil.toInt(parts[1]) > bestScore) {
				bestScore = TextUtil.toInt(parts[1]);
				best = parts[0] + "_" + parts[1];
			}
		}
		return best;
	}

	public static String getLevelRecord(int mode, int difficulty, int level) {
		String value = prefs.getString(mode + "_" + difficulty + "_" + level, null);
		// The stars are dropped, leaving "level_score", for example "3_120".
		return value == null ? null : level + "_" + value.split("_")[0];
	}
}
