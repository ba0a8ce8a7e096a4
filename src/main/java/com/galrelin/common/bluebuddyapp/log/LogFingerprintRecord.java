/*
 * Holds one log fingerprint together with the make, model and serial of the device that produced
 * it. It maps the make and model pair to an icon constant from ComputerIcons and to a short code
 * string. loadFrom and saveTo convert the record to and from named columns through the serialize
 * Reader and SerialWriter, storing the fingerprint bytes as Base64 text and the time as whole
 * minutes. id stays -1 until the record is read from the table or inserted into it, and
 * LogFingerprintManager.save uses it to choose between update and insert.
 */
package com.galrelin.common.bluebuddyapp.log;

import android.util.Base64;

import com.galrelin.common.bluebuddyapp.resources.ComputerIcons;
import com.galrelin.common.serialize.Reader;
import com.galrelin.common.serialize.SerialHolder;
import com.galrelin.common.serialize.SerialWriter;
import com.galrelin.common.serialize.SerializeException;

public class LogFingerprintRecord {

	public String logId;
	public byte[] fingerprint;
	public int devMake;
	public int devModel;
	public String devSerial;
	public long logTime; // milliseconds, stored as whole minutes
	/**
	 * -1 marks a record with no table row yet; LogFingerprintManager.save replaces it with the row
	 * id after an insert.
	 */
	protected long id = -1;


	/**
	 * Picks an icon constant by make and then by model. A make outside the six outer cases skips
	 * every branch and returns 0. An unlisted model under a listed make gets that make's default
	 * icon: for example, make 17 with model 12345 gets dc_oc_atom2, and make 5 gets 0.
	 */
	public int getDeviceType() {		
		int devType = 0;
		switch (devMake) {
			case 33:
				switch(devModel) {
					case 7: devType = ComputerIcons.dc_mares_puck; break;
					case 19: devType = ComputerIcons.dc_mares_puck_air; break;
					default:devType = ComputerIcons.dc_mares_puck; break;
				}
				break;
			case 18:
				switch(devModel) {
					case 16964: devType = ComputerIcons.dc_aeris_atmos_ai; break;
					default:devType = ComputerIcons.dc_aeris_atmos_ai; break;
				}
				break;
			case 17:
				switch(devModel) {
					case 17742:
					case 17474:
					case 17473:
						devType = ComputerIcons.dc_tus_iq900_zen; break;
					case 17230:
					case 17481:
					case 17489:
						devType = ComputerIcons.dc_oc_oc1;break;
					case 17241: //oceanic veo 2
						devType = ComputerIcons.dc_oc_veo2;break;
					case 17242: //oceanic veo 3
						devType = ComputerIcons.dc_oc_veo3;break;
					case 17736:
						devType = ComputerIcons.dc_oc_proplus3_bis;break;
					case 17739:
						devType = ComputerIcons.dc_oc_oci_y;break;
					case 17476:
						devType = ComputerIcons.dc_oc_proplus2;break;						
					case 17496:
						devType = ComputerIcons.dc_sher_wisdom3;break;
					case 17235:
					case 17733:
					case 17734:
						devType = ComputerIcons.dc_sherwood_insight2;break;
					case 17232: // sherwood navcom wisdom 2
						devType = ComputerIcons.dc_sherwood_wisdom2_navcon;break;
					case 17498: devType = ComputerIcons.dc_aeris_a300;break;
					case 17495: devType = ComputerIcons.dc_aeris_a300ai;break;
					case 17729: devType = ComputerIcons.dc_aeris_a300xt;break;
					case 17475: 
						devType = ComputerIcons.dc_aeris_atmos_ai;break;
					case 16984: devType = ComputerIcons.dc_oc_vt3; break;
					case 17490:
					case 17479:devType = ComputerIcons.dc_oc_vt4; break;
					case 17478: devType = ComputerIcons.dc_oc_geo_2; break;
					case 16985: devType = ComputerIcons.dc_aeris_t3; break;
					case 17221: devType = ComputerIcons.dc_aeris_manta; break;
					case 17220: devType = ComputerIcons.dc_oc_geo; break;
					case 17218: devType = ComputerIcons.dc_oc_atom2; break;					
					case 17239:  devType = ComputerIcons.dc_tus_iq900_zen; break;
					// Breaking with devType still 0 bypasses this make's default icon, so this
					// model returns 0 just like an unknown make.
					case 17753: break; // no icon for this model
					case 17488:
						devType = ComputerIcons.dc_oc_ocs; break;
					case 17494:
					case 17484: devType = ComputerIcons.dc_oc_atom3; break;
					default: devType = ComputerIcons.dc_oc_atom2; break;
				}
				break;
			case 19: 
				switch(devModel) {
					case 16967: 
					case 17236: devType = ComputerIcons.dc_genesis_reactpro_w; break;
					case 16972: devType = ComputerIcons.dc_oc_veo_250; break;
					case 16981: devType = ComputerIcons.dc_aeris_xr2; break;
					case 16986: devType = ComputerIcons.dc_sherwood_insight_w; break;
					default: devType = ComputerIcons.dc_oc_veo_250; break;
				}
				break;
			case 2: 
				switch(devModel) {
					case 10: devType = ComputerIcons.dc_suunto_vyper; break; // 10, "Vyper", "314" 
					case 11: devType = ComputerIcons.dc_suunto_vytec; break; // 11, "Vytec", "351"
					case 12: devType = ComputerIcons.dc_suunto_cobra; break; // 12, "Cobra","129"
					case 22: devType = ComputerIcons.dc_suunto_zoop; break; // 22, "Zoop", "234"
					default: devType = ComputerIcons.dc_suunto_zoop; break;
				}
				break;
			case 1: 
				switch(devModel) {
					case 14: devType = ComputerIcons.dc_suunto_d9; break; // 14, "Suunto D9","245"
					case 15: devType = ComputerIcons.dc_suunto_d6; break; // 15, "D6","244"
					case 17: devType = ComputerIcons.dc_suunto_cobra2; break; // 17, "Cobra2","350"
					case 18: devType = ComputerIcons.dc_suunto_d4; break; // 18, "Suunto D4","243"
					case 19: devType = ComputerIcons.dc_suunto_vyperair; break; // 19, "Vyper Air", "249"
					case 20: devType = ComputerIcons.dc_suunto_cobra3; break; // 20, "Cobra3", "242"
					case 21: devType = ComputerIcons.dc_suunto_helo2; break; // 21, "Helo2", "269"
					case 25: devType = ComputerIcons.dc_suunto_d4i; break; // 25, "D4i","346"
					case 26: devType = ComputerIcons.dc_suunto_d6i; break; // 26, "Suunto D6i","344"
					case 27: devType = ComputerIcons.dc_suunto_d9tx; break; // 27, "D9tx","348"
					case 28: devType = ComputerIcons.dc_suunto_dx; break; // 28, "Suunto DX","349"
					default: devType = ComputerIcons.dc_suunto_vyperair; break;
				}
				break;
		}			
		return devType;
	}

	/**
	 * Returns a code string for the pair, or null when nothing matches. Traced with the
	 * fall-through: make 2 with model 14 misses its own list and returns "245" from the make 1
	 * list. Make 17 with model 7 passes the lists for 18 and 19 and returns "131". Make 33 with
	 * model 14 starts at the last list and gets null. A make outside the listed cases returns null
	 * at once.
	 */
	public String getDeviceCode() {
		// a model not found under its make falls through to the lists of the following makes
		switch (devMake) {
		case 2: 
			switch(devModel) {
				case 10: return "314"; // 10, "Vyper", "314" 
				case 11: return "351"; // 11, "Vytec", "351"
				case 12: return "129"; // 12, "Cobra","129"
				case 22: return "234"; // 22, "Zoop", "234"
			}
		// Reached directly for make 1, and by fall-through from make 2 when the model is not in
		// the make 2 list.
		case 1: 
			switch(devModel) {
				case 14: return "245"; // 14, "Suunto D9","245"
				case 15: return "244"; // 15, "D6","244"
				case 17: return "350"; // 17, "Cobra2","350"
				case 18: return "243"; // 18, "Suunto D4","243"
				case 19: return "249"; // 19, "Vyper Air", "249"
				case 20: return "242"; // 20, "Cobra3", "242"
				case 21: return "269"; // 21, "Helo2", "269"
				case 25: return "346"; // 25, "D4i","346"
				case 26: return "344"; // 26, "Suunto D6i","344"
				case 27: return "348"; // 27, "D9tx","348"
				case 28: return "349"; // 28, "Suunto DX","349"
			}				
		case 17:
			switch(devModel) {
				case 17230:
				case 17481:
				case 17489:
					return "77";
				case 17232:
					return "356"; // sherwood navcom wisdom 2
				case 17235:
					return "357";
				case 17733:
					return "360";
				case 17734:
					return "343";
				case 17473:
					return "161";
				case 17241: // Veo 2
					return "248";
				case 17242: // Veo 3
					return "164";
				case 17736:
					return "353";
				case 17739:
					return "354"; // oceanic oci-y
			    case 17498: // A300
			    	return "335";
			    case 17729: // A300xt
			    	return "338";
			    case 17495: // A300Ai
			    	return "326";				    	
			    case 17475: // Atmos Ai
					return "132";
				case 16984: // Oceanic VT3
					return "191";
				case 16985: // Oceanic T3
					return "190";
				case 17496:
					return "345"; // wisdom 3
				case 17476:
					return "133"; // pro plus 2
				case 17478: // Oceanic Geo 2.0
					return "214"; 
				case 17490:
				case 17479:
					return "233";
				case 17218:
					return "237";					
				case 17220:
					return "212";
				case 17221:
					return "213"; // Manta 
				case 17484: 
				case 17494:
					return "250"; // Oceanic Atom 3.0
				case 17488:
					return "313";
				case 17753:
					return "367";
				case 17474:
				case 17742:
				case 17239: 
					return "x";
			}
		case 18: 
			switch(devModel) {
				case 16964: return "132";
			}
		case 19: 
			switch(devModel) {
				case 16967: 
				case 17236: return "495"; // Genesis Reactpro
				case 16972: return "236"; // Oceanic VEO 250
				case 16981: return "273";
				case 16986: return "359"; // Insight Watch
			}
		// Last list: a model missing here leaves the switch, and the method returns null.
		case 33: 
			switch(devModel) {
				case 7: return "131";
				case 19: return "355";
			}
		}		
		return null;
	}

	


	/**
	 * Reads each column by name into the fields through two shared holders, so each value must be
	 * taken with get before the next read into the same holder. The _id read as an int widens into
	 * the long id. Always returns true.
	 */
	protected boolean loadFrom(Reader reader) {
		SerialHolder<Integer> intHolder = new SerialHolder<Integer>();
		SerialHolder<String> textHolder = new SerialHolder<String>();

		reader.readInt("_id", intHolder);
		id = intHolder.get();

		reader.readString("log_id", textHolder);
		logId = textHolder.get();
		reader.readString("log_fingerprint", textHolder);
		// Turns the stored Base64 text back into bytes, reversing the encoding done in saveTo.
		fingerprint = Base64.decode(textHolder.get(), Base64.DEFAULT );
		reader.readString("dev_serial", textHolder);
		devSerial = textHolder.get();
		reader.readInt("dev_make", intHolder);
		devMake = intHolder.get();
		reader.readInt("dev_model", intHolder);
		devModel = intHolder.get();
		reader.readInt("log_time", intHolder);
		// Converts the stored minute count back into milliseconds. The cast to long comes before
		// the multiplication, so the product is computed in 64-bit arithmetic and can't overflow
		// int; for example, 2 minutes gives 120000 ms.
		logTime = (long) intHolder.get() * 60000L;

		return true;
	}		

	/**
	 * Writes the same columns that loadFrom reads, except _id, which the database assigns on
	 * insert or which the update's where clause selects. Returns false when the writer throws
	 * SerializeException.
	 */
	protected boolean saveTo(SerialWriter writer) {
		boolean result = false;
		try {
			writer.write("log_id", logId);
			// The DEFAULT flags here must match those in hasFingerprint, because that method
			// compares the encoded text in SQL.
			writer.write("log_fingerprint", Base64.encodeToString(fingerprint, Base64.DEFAULT ));
			writer.write("dev_serial", devSerial);
			writer.write("dev_make", devMake);
			writer.write("dev_model", devModel);
			// minutes, rounded up
			if (logTime % (60L*1000L) == 0) {
				writer.write("log_time",(int)(logTime / (1000L*60L)) );
			} else {
				writer.write("log_time",(int)(logTime / (1000L*60L)) + 1);
			}
			result = true;
		} catch (SerializeException e) {
		}
		return result;
	}

}
