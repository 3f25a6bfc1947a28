/*
 * Holds one interest cluster as two tag-weight descriptors: a short-term one that fades older
 * articles by alpha on each add, and a long-term one that sums every article at weight 1. Profile
 * matches articles against both, ranks news with score, and stores the category as count, std,
 * then ltd.
 */
package com.solvarex.appygeekchina.tagnav;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Category {

	public int         count; // # of articles learned by the profile
	
	public Descriptor  std;   // short term descriptor
	public Descriptor  ltd;   // long term descriptor

	public Category() {
		count = 0;
		std = new Descriptor();
		ltd = new Descriptor();
	}

	/**
	 * Starts a category from one article; std weight begins at alpha, so with alpha 0.3 one more
	 * add raises it to 0.3 + 0.7 × 0.3 = 0.51.
	 */
	public Category(Vector d, double alpha) {
		count = 1;
		std = new Descriptor(d, alpha);
		ltd = new Descriptor(d, 1);	
	}
	
	public double similarity(Vector d) {
		return Math.max(std.similarity(d), ltd.similarity(d));
	}
	
	public Category add(Vector d, double alpha) {
		count++;
		std.weight += (1 - std.weight) * alpha;
		std.mult(1 - alpha).add(d.clone().mult(alpha));
		ltd.weight = 1;
		ltd.add(d);
		return this;
	}
	
	public Category trim(int size) {
		std.trim(size);
		ltd.trim(size);
		return this;
	}
	
	/**
	 * With eta 0.5, std weight 0.51 and similarities 0.4 (std) and 0.2 (ltd), the result is 0.5 ×
	 * 0.204 + 0.5 × 0.2 = 0.202.
	 */
	public double score(Vector d, double eta) {
		double sstd = std.weight * std.similarity(d);
		double sltd = ltd.similarity(d);
		return (1.0 - eta) * sstd + eta * sltd;
	}
	
	public static Category read(DataInputStream in, Category c) throws IOException {
		c.count = in.readInt();
		Descriptor.read(in, c.std);
		Descriptor.read(in, c.ltd);
		return c;
	}
	
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(count);
		std.write(out);
		ltd.write(out);
	}
	
	@Override
	public String toString() {
		return "{count="+count+" wstd="+String.format("%.02f", std.weight)+" std="+std.words
		   +" wltd="+String.format("%.02f", ltd.weight)+" ltd="+ltd.words+"}";
	}

}
