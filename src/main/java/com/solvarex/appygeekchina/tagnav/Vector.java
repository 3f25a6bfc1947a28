/*
 * Represents an article or category as a sparse list of tag ids with weights and compares two of
 * them by cosine similarity. add, mult and trim change weights in place and reset the cached norm
 * to NaN, so norm recomputes it on next use; id lookups scan the list linearly.
 */
package com.solvarex.appygeekchina.tagnav;

import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class Vector {

	private double norm = Double.NaN;
	
	public  ArrayList<Word> words = new ArrayList<Word>();
	

	public Vector () {
	}


	public Vector (Vector v) {
		this();
		for (Word w : v.words) {
			words.add(w.clone());
		}
	}

	
	/**
	 * Tags for which isCategory is true are skipped, so news carrying only such tags gives an
	 * empty vector.
	 */
	public Vector (News news) {
		this();
		for (Tag tag : news.tags) {
			if (!tag.isCategory()) {
				words.add(new Word(tag));
			}
		}
	}

	
	@Override
	public Vector clone() {
		return new Vector(this);
	}


	private Word findWordById(int id) {
		for (Word word : words) {
			if (word.id == id) {
				return word;
			}
		}
		return null;
	}
	

	public double similarity(Vector v) {
		
		double dot = 0;
		
		for (Word w1 : v.words) {
			
			Word w2 = findWordById(w1.id);
			
			if (w2 != null) {
				dot += w1.weight * w2.weight;	
			}
			
		}
		
		double n1 = v.norm();
		double n2 = norm();
		
		// Example: {1:0.6, 2:0.8} against {1:1.0} gives dot 0.6 and norms 1 and 1, so 0.6; an
		// empty vector yields 0 rather than a division by zero.
		return (n1 == 0 || n2 == 0 ? 0 : dot / (n1 * n2));
		
	}
	
	
	public Vector add(Vector v) {
		
		for (Word w1 : v.words) {
			
			Word w2 = findWordById(w1.id);
			
			if (w2 != null) {
				w2.weight += w1.weight;	
			}
			else {
				words.add(w1.clone());
			}
			
		}
		
		norm = Double.NaN;
		
		return this;
	}
	
	
	public Vector mult(double f) {
		
		for (Word word : words) {
			word.weight *= f;
		}
		
		norm = Double.NaN;
		
		return this;
	}
	

	public Vector trim(int size) {
		
		// Word sorts by descending weight, so trimming keeps the size heaviest words.
		Collections.sort(words);
		
		while (words.size() > size) {
			words.remove(words.size()-1);
		}
		
		norm = Double.NaN;
		
		return this;
	}
	
	
	public double norm() {
		
		if (Double.isNaN(norm)) {
			
			double sum = 0;
			
			for (Word w : words) {
				sum += w.weight * w.weight;			
			}
			
			norm = Math.sqrt(sum);	
			
		}
		
		return norm;
	}
	
	
	public static Vector read(DataInputStream in, Vector v) throws IOException {
		
		final int size = in.readInt();
		
		for (int i=0; i<size; i++) {
			v.words.add(Word.read(in));
		}
		
		return v;
		
	}
	
	
	public void write(DataOutputStream out) throws IOException {
		
		out.writeInt(words.size());
		
		for (Word w : words) {
			w.write(out);
		}
		
	}
	
	
	@Override
	public String toString() {
		return words.toString();
	}
	
	
}
