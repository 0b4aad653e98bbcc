package uk.co.braleria.cryptosaurus;

import java.io.Serializable;

/**
 * The name of a ByteUnit and where its encrypted bytes start and end in the archive's data entry.
 */
public class ByteUnitMetaInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final int offset;
	private final int endset;

	public ByteUnitMetaInfo(ByteUnit unit, int offset, int endset) {
		this.name = unit.getName();
		this.offset = offset;
		this.endset = endset;
	}

	public String getName() {
		return name;
	}

	public int getOffset() {
		return offset;
	}

	public int getEndset() {
		return endset;
	}

	public String toString() {
		return "name=" + name + " offset=" + offset + " endset=" + endset;
	}
}
