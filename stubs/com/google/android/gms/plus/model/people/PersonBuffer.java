// Stand-in for Google Play services' PersonBuffer: the people a Google+ query found.
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public final class PersonBuffer {
	private final ArrayList<Person> m_people;

	public PersonBuffer(List<Person> people) {
		m_people = new ArrayList<Person>(people);
	}

	public int getCount() {
		return m_people.size();
	}

	public Person get(int position) {
		return m_people.get(position);
	}

	public void release() {
		m_people.clear();
	}
}
