/*
 * Keeps a shared top-20 high-score table as a byte blob behind API: download decodes it into a
 * 20-slot list padded with nulls and hands it to a setter, and addScore uses that list to decide
 * whether a new score qualifies, asks for a name, merges the entry and both reports and uploads
 * the result. Entries are written as a UTF name plus an int score, with empty slots omitted.
 */
package com.solvarex.appygeekchina.easter;

import android.content.Context;
import android.ext.os.AsyncTask;
import android.ext.os.SimpleAsyncTask;

import com.solvarex.appygeekchina.cms.API;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class EasterEggDB {

	public static void addScore(final Context context, final int score, final NameGetter getter, final HighScoresSetter setter) {
		download(context, new HighScoresSetter() {
			@Override
			public void setHighScores(final ArrayList<HighScore> scores) {
				// Slot 19 is the lowest kept; null there means a free slot, so any score
				// qualifies.
				final HighScore hs = scores.get(19); // lowest score
				if (hs != null && score <= hs.score) return;

				getter.getName(new NameSetter() {
					@Override
					public void setName(String name) {
						// replace an existing entry for the same name only when the new score is higher
						for (int i = 0; i < 20; ++i) {
							HighScore hs = scores.get(i);
							// Names are stored trimmed and upper-cased, so the lookup normalises
							// the same way; a higher or equal stored score for that name ends
							// without changes.
							if (hs == null || !name.trim().toUpperCase().equals(hs.name)) continue;
							if (hs.score >= score) return;
							scores.remove(i);
							// Appending null keeps the list at 20 slots.
							scores.add(null);
							break;
						}

						// insert new score
						for (int i = 0; i < 20; ++i) {
							HighScore hs = scores.get(i);
							// Taking the first empty or strictly lower slot puts a new score after
							// any equal ones; removing index 20 drops the entry pushed off the
							// end.
							if (hs == null || hs.score < score) {
								scores.add(i, new HighScore(name, score));
								scores.remove(20);
								break;
							}
						}

						setter.setHighScores(scores);
						upload(context, scores);
					}
				});
			}
		});
	}

	public static void getHighScores(final Context context, final HighScoresSetter setter) {
		download(context, setter);
	}

	private static void upload(final Context context, final ArrayList<HighScore> scores) {
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				encode(out, scores);
				API.setData(context, out.toByteArray());
			}
		}.execute();
	}

	private static void encode(OutputStream _out, ArrayList<HighScore> scores) throws IOException {
		DataOutputStream out = new DataOutputStream(_out);
		for (HighScore hs : scores) {
			if (hs != null) {
				out.writeUTF(hs.name);
				out.writeInt(hs.score);
			}
		}
		out.flush();
	}

	private static void download(final Context context, final HighScoresSetter setter) {
		new AsyncTask<ArrayList<HighScore>>(context) {
			@Override
			protected void doInBackground() throws Exception {
				byte[] data = API.getData(context);
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				// The decoded list reaches the setter through onProgressUpdate.
				publishProgress(decode(in, new ArrayList<HighScore>()));
			}

			@Override
			protected void onProgressUpdate(ArrayList<HighScore> scores) {
				setter.setHighScores(scores);
			}
		}.execute();
	}

	private static ArrayList<HighScore> decode(InputStream _in, ArrayList<HighScore> scores) throws IOException {
		DataInputStream in = new DataInputStream(_in);
		while (scores.size() < 20) {
			HighScore hs = null;
			try {
				// Reads stop at end of data with an exception, after which every remaining slot
				// becomes null.
				hs = new HighScore(in.readUTF(), in.readInt());
				for (HighScore _hs : scores) {
					if (hs.name.equals(_hs.name)) { // name is not unique
						hs = null;
						break;
					}
				}
				// Later duplicates of a name are skipped without taking a slot.
				if (hs == null) continue;
			} catch (Exception e) {
				// no more data: fill the slot with an empty entry
			}
			scores.add(hs);
		}
		return scores;
	}

	public static class HighScore {
		public String name;
		public int score;

		public HighScore(String name, int score) {
			this.name = name.trim().toUpperCase();
			this.score = score;
		}
	}

	public interface HighScoresSetter {
		public void setHighScores(ArrayList<HighScore> scores);
	}

	public interface NameGetter {
		public void getName(NameSetter setter);
	}

	public interface NameSetter {
		public void setName(String name);
	}

}
