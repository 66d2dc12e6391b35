package unnamed;

// Dispatches a block to its decoder by the format bits of the first byte.
public final class BlockDecoder {
	private CodeRenderer source = null;

	public BlockDecoder(CodeRenderer source) {
		this.source = source;
	}
	
	public final int decode(Object location, byte[] bits, Point2 vertexSegments, Point2 cacheEntries) {
		int result = 0;
		
		// Bits 1 and 2 of the first byte select the format, e.g. 0x02 gives 1 and returns -2; only
		// 0 renders.
		switch ((bits[0] & 0x06) >> 1) {
		case 0:
			result =  source.render(location, bits, vertexSegments, cacheEntries);
			break;

		default:
			result = -2;  // unknown format code
			break;
		}

		return result;
	}
}
