/*
 * Keeps the categories that model a reader's interests, trains them from each read article and
 * scores articles against them. Persistence goes through Database to a file named with the current
 * region id; saving serializes into memory while holding the lock, then writes the file on a
 * background task. Methods touching the list synchronize on this object, as Database does while
 * reading or writing it.
 */
package com.solvarex.appygeekchina.tagnav;

import android.content.Context;
import android.ext.io.FileUtils;
import android.ext.os.SimpleAsyncTask;
import android.ext.util.Log;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Profile {
	
	
	private final ArrayList<Category> categories = new ArrayList<Category>();
	

	public synchronized void clear() {
		categories.clear();
	}
	

	/**
	 * A missing file leaves an empty profile; other failures are logged and not rethrown.
	 */
	public synchronized void load(Context context, int [] pRead, int [] pRate, int [] pShare) {
		
        try {
        
        	InputStream in = new BufferedInputStream(FileUtils.openSyncedFileInput(context, "TagNav.db."+API.getRegionId()));
	        
	        try {
	        	Database.load(in, this, pRead, pRate, pShare);
	        }
	        finally {
	        	in.close();
	        }
        	
        }
        catch (FileNotFoundException fnfe) {
        	// the file was not created yet
        	clear();
        }
        catch (Exception e) {
        	Log.e("Could not load profile", e);
        }
        
	}
	
	
	public synchronized void save(final Context context, int nbRead, int nbRate, int nbShare) {
		
		try {
			
			// Building the bytes here, under this method's lock, gives the background task a fixed
			// snapshot it can write without touching the categories.
			final ByteArrayOutputStream data = new ByteArrayOutputStream(8 * 1024);
			
			Database.save(data, this, nbRead, nbRate, nbShare);
			
			save(context, data);
			
		} catch (Exception e) {
        	Log.e("Could not save profile", e);
        }
        
	}
	
	
	private void save(final Context context, final ByteArrayOutputStream data) {
		new SimpleAsyncTask() {

			@Override
			protected void doInBackground() throws Exception {
				
				OutputStream out = FileUtils.openSyncedFileOutput(context, "TagNav.db."+API.getRegionId(), 0);
				
				try {
					data.writeTo(out);
				}
				finally {
					out.close();
				}
				
			}

		}.execute();
	}

	
	public synchronized void learn(News news) {
		
		Vector d = new Vector(news);
		
		if (d.words.size() == 0) {
			// The news have no tags!
			return;
		}
		
		double [] scores = new double [categories.size()];

		double maxScore = 0, score;
		
		int index = 0;
		
		for (Category c : categories) {
			
			score = c.similarity(d);
			
			if (score > maxScore) {
				maxScore = score;
			}
			
			scores [index++] = score;
			
		}
		
		// An article matching no category at 0.175 or more starts a new one while fewer than 8
		// exist; the first article always does, since an empty list leaves maxScore at 0.
		if ((maxScore < 0.175) && (categories.size() < 8)) {
			
			// We found no similar category so we directly create a new one
			categories.add(new Category(d, 0.3));
			
		}
		else {
			
			// This is the maximum similarity that we accept to train a category
			maxScore = (maxScore > 0.175 ? 0.175 : maxScore);

			// Every category scoring at least the clamped maximum is trained: scores 0.1, 0.4 and
			// 0.2 clamp to 0.175 and train the last two; with 8 categories all below 0.175, only
			// those tied at the best score are trained.
			index = 0;
			
			for (Category c : categories) {
				if (scores [index++] >= maxScore) {
					c.add(d, 0.3).trim(50);
				}
			}
			
		}
		
	}
	

	public ArrayList<Category> getCategories() {
		return categories;
	}


	public synchronized double getScore(News news) {
		
		Vector d = new Vector(news);

		double maxScore = 0, score;
		
		for (Category category : categories) {
			score = category.score(d, 0.5);
			if (score > maxScore) {
				maxScore = score;
			}
		}
		
		return maxScore;
	}
	

}
