/*
 * Pairs a tag id with a weight, plus a display name that only TagNav.dump sets; words order
 * heaviest first and are stored as an int id followed by a float weight.
 */
package com.solvarex.appygeekchina.tagnav;

import com.solvarex.appygeekchina.cms.Tag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Word implements Comparable {

	public int    id;
	public double weight;
	public String name;

	
	public Word(int id, double weight) {
		this.id = id;
		this.weight = weight;
	}
	

	public Word(Tag tag) {
		this.id = tag.id;
		// Tag weights are scaled down by 1000, so 500 becomes 0.5.
		this.weight = tag.weight / 1000.0;
	}
	

	@Override
	public Word clone() {
		return new Word(id, weight);
	}


	@Override
	public int compareTo(Object other) {
        
        double w1 = weight;
        double w2 = ((Word) other).weight;
        
        // Returns 1 when this weight is smaller, placing it after heavier words in a sort.
        return (w1 == w2 ? 0 : w1 < w2 ? 1 : -1);
    }
	
	
	public static Word read(DataInputStream in) throws IOException {
		
		final int    id = in.readInt();
		final double weight = in.readFloat();
		
		return new Word(id, weight);
		
	}
	
	
	public void write(DataOutputStream out) throws IOException {
		
		out.writeInt(id);
		out.writeFloat((float)weight);
		
	}
	
	
	@Override
	public String toString() {
		return (name != null ? name : id) + " (" + String.format("%.02f", weight) + ")";
	}

}
