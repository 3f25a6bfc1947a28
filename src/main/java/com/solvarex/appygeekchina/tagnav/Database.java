/*
 * Serializes a profile's categories and its three counters in one binary layout: magic int, format
 * version 3, category count, each category, then the read, rate and share counts. load replaces
 * the profile's categories while holding its lock and returns the counters through one-element
 * arrays; save writes in the same order, so the two must change together.
 */
package com.solvarex.appygeekchina.tagnav;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class Database {

	/**
	 * Closes the given stream when done; an exception after the clear leaves only the categories
	 * read so far.
	 */
	public static void load(InputStream in, Profile p, int [] pRead, int [] pRate, int [] pShare) throws IOException {
		
		DataInputStream input = new DataInputStream(in);
		
		try {
		
			// magic number "MTDR"
			if (input.readInt() != 1297368146) {
				throw new IOException("Invalid database format");
			}
			
			if (input.readInt() != 3) {
				throw new IOException("Invalid database version");
			}
			
			synchronized (p) {
				
				ArrayList<Category> categories = p.getCategories();
				
				categories.clear();
				
				int size = input.readInt();
				
				for (int i=0; i<size; i++) {
					categories.add(Category.read(input, new Category()));
				}
			}
	
			pRead [0] = input.readInt();
			pRate [0] = input.readInt();
			pShare [0] = input.readInt();
					
		}
		finally {
			input.close();
		}
		
	}
	
	/**
	 * Closes out when done, so nothing more can be appended after the counters.
	 */
	public static void save(OutputStream out, Profile p, int nbRead, int nbRate, int nbShare) throws IOException {
		
		DataOutputStream output = new DataOutputStream(out);
		
		try {
		
			output.writeInt(1297368146);
			output.writeInt(3);
		
			synchronized (p) {
			
				ArrayList<Category> categories = p.getCategories();
				
				output.writeInt(categories.size());
			
				for (Category c : categories) {
					c.write(output);
				}
				
			}
			
			output.writeInt(nbRead);
			output.writeInt(nbRate);
			output.writeInt(nbShare);
			
			output.flush();
			
		}
		finally {
			output.close();
		}
		
	}

}
