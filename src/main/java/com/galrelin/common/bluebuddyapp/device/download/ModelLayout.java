/*
 * Maps a numeric model id, or a DeviceCatalog model through its id, to the memory layout used to
 * read that model: header start, data start, end offset, highest address and block size. The
 * constructor stores these byte offsets and also derives a 16-byte block index from each one.
 * forModel only picks an id and hands it to forId, so forId's switch is the one place that holds
 * the numbers. Any id that forId does not list gets its default row.
 */
package com.galrelin.common.bluebuddyapp.device.download;

public class ModelLayout {
	public int headerStart;
	public int dataStart;
	public int endOffset;
	public int maxAddress;
	public int blockSize;
	
	public int headerBlock;
	public int dataBlock;
	public int endBlock;
	public int maxBlock;
	
	public ModelLayout(int headerStart, int dataStart, int endOffset, int maxAddress,
			int blockSize) {
		this.blockSize = blockSize;
		this.headerStart = headerStart;
		this.dataStart = dataStart;
		this.endOffset = endOffset;
		this.maxAddress = maxAddress;
		
		// Block fields are the byte offsets divided by 16 with integer division, whatever
		// blockSize is passed. A dataStart of 0x0A40 gives a dataBlock of 164.
		headerBlock = headerStart / 16;
		dataBlock = dataStart / 16;
		endBlock = endOffset / 16;
		maxBlock = maxAddress / 16;
	}
	
	public static ModelLayout forId(int modelId) {
		switch (modelId) {
		case 0x4244:
			return new ModelLayout(0x0240, 0x0440, 0x0450, 0x8000, 8);
		case 0x4247:
		case 0x424C:
		case 0x4255:
		case 0x425A:
		case 0x4354:
			return new ModelLayout(0x0400, 0x0600, 0x0610, 0x8000, 8);
		case 0x4258:
		case 0x4259:
		case 0x4455:
			return new ModelLayout(0x0240, 0x0A40, 0x0A50, 0x10000, 8);
		case 0x434E:
		case 0x4449:
		case 0x4451:
			return new ModelLayout(0x0240, 0x0A40, 0x0A50, 0x1FE00, 16);
		case 0x4447:
		case 0x4452:
			return new ModelLayout(0x0420, 0x0A40, 0x0A50, 0x1FE00, 8);
		case 0x444C:
		case 0x4456:
			return new ModelLayout(0x0400, 0x0A40, 0x0A50, 0x1FE00, 8);
		case 0x4450:
		case 0x4457:
			return new ModelLayout(0x0240, 0x0A40, 0x0A50, 0x1FE00, 8);
		case 0x454B:
			return new ModelLayout(0x10C0, 0x1400, 0x1410, 0x1FE00, 16);
		// Ids not listed here get this layout, with 0xFE00 as the highest address. This includes
		// the 0 that forModel passes for unmapped models.
		default:
			return new ModelLayout(0x0240, 0x0A40, 0x0A50, 0xFE00, 8);
		}
	}
	
	/**
	 * Translates each catalog model to an id for forId. A model can map to an id that forId has no
	 * case for, and that model then gets the default layout.
	 */
	public static ModelLayout forModel(DeviceCatalog.DeviceModel model) {
		switch (model) {
		case AerisA300:
			return forId(0x445A);
		case AerisA300Ai:
			return forId(0x4457);
		case AerisA300Xt:
			return forId(0x4541);
		case AerisAtmosAi:
			return forId(0x4244);
		case AerisAtmosAi2:
			return forId(0x4443);
		case AerisEliteT3:
			return forId(0x4259);
		case AerisManta:
			return forId(0x4345);
		case AerisXR2:
			return forId(0x4255);
		case AqualungI300:
			return forId(0x4559);
		case OceanicAtom3:
			return forId(0x444C);
		case OceanicGeo:
			return forId(0x4344);
		case OceanicGeo2:
			return forId(0x4446);
		case OceanicOc1:
			return forId(0x434E);
		case OceanicOcs:
			return forId(0x4450);
		case OceanicOci:
			return forId(0x454B);
		case OceanicProPlus21:
			return forId(0x4444);
		case OceanicProPlus3:
			return forId(0x4548);
		case OceanicVeo250:
			return forId(0x424C);
		case OceanicVeo2:
			return forId(0x4359);
		case OceanicVeo3:
			return forId(0x435A);
		case OceanicVT3:
			return forId(0x4258);
		case OceanicVT4:
			return forId(0x4447);
		case SherwoodAmphos:
			return forId(0x4545);
		case SherwoodAmphosAir:
			return forId(0x4546);
		case SherwoodInsight:
			return forId(0x425A);
		case SherwoodInsight2:
			return forId(0x4353);
		case SherwoodWisdom2:
			return forId(0x4350);
		case SherwoodWisdom3:
			return forId(0x4458);
		case TusaElement2:
			return forId(0x4357);
		case TusaTalis:
			return forId(0x454E);
		case TusaZen:
			return forId(0x4441);
		case TusaZenAir:
			return forId(0x4442);
		default:
			return forId(0);
		}
	}
}
