/*
 * Adds a scalar weight to a tag vector, 1 by default or alpha when built from a vector, and writes
 * it as a float ahead of the vector's words, an order read must mirror.
 */
package com.solvarex.appygeekchina.tagnav;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Descriptor extends Vector {

	public double weight;
	
	public Descriptor() {
		super();
		this.weight = 1;	
	}
	
	public Descriptor(Vector d, double alpha) {
		super(d);
		this.weight = alpha;
	}
	
	public static Descriptor read(DataInputStream in, Descriptor d) throws IOException {
		d.weight = in.readFloat();
		Vector.read(in, d);
		return d;
	}
	
	@Override
	public void write(DataOutputStream out) throws IOException {
		// Narrowing to float loses precision across a save and load.
		out.writeFloat((float)weight);
		super.write(out);
	}
	
	@Override
	public String toString() {
		return "{w="+String.format("%.02f", weight)+" d="+super.toString()+"}";	
	}

}
