/*
 * Names the dive computer models as one enum nested in an otherwise empty holder class.
 */
package com.galrelin.common.bluebuddyapp.device.download;

/** Dive computer models with a known memory layout (ModelLayout.forModel). */
public class DeviceCatalog {
	/**
	 * Unknown is declared first, so its ordinal is 0; adding a model at the end keeps the ordinals
	 * of the others, while inserting one shifts them.
	 */
	public enum DeviceModel {
		Unknown, AerisA300, AerisA300Ai, AerisA300Xt, AerisAtmosAi, AerisAtmosAi2, AerisEliteT3,
		AerisManta, AerisXR2, AqualungI300, OceanicAtom3, OceanicGeo, OceanicGeo2, OceanicOc1,
		OceanicOcs, OceanicOci, OceanicProPlus21, OceanicProPlus3, OceanicVeo250, OceanicVeo2,
		OceanicVeo3, OceanicVT3, OceanicVT4, SherwoodAmphos, SherwoodAmphosAir, SherwoodInsight,
		SherwoodInsight2, SherwoodWisdom2, SherwoodWisdom3, TusaElement2, TusaTalis, TusaZen,
		TusaZenAir
	}
}
