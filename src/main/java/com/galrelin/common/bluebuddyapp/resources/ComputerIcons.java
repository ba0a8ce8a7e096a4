/*
 * Re-exports drawable ids of the app's R class under the same field names, one per computer
 * picture, so code can name an icon through this class. Each value is the id of the R field of
 * that name. Removing a drawable from the resources breaks the build at its line here.
 */
package com.galrelin.common.bluebuddyapp.resources;

import com.galrelin.common.bluebuddyapp.R;

/** Computer icons (drawables) by name. */
public class ComputerIcons {
    public static final int dc_aeris_a300 = R.drawable.dc_aeris_a300;
    public static final int dc_aeris_a300ai = R.drawable.dc_aeris_a300ai;
    public static final int dc_aeris_a300xt = R.drawable.dc_aeris_a300xt;
    public static final int dc_aeris_atmos_ai = R.drawable.dc_aeris_atmos_ai;
    public static final int dc_aeris_manta = R.drawable.dc_aeris_manta;
    public static final int dc_aeris_t3 = R.drawable.dc_aeris_t3;
    public static final int dc_aeris_xr2 = R.drawable.dc_aeris_xr2;
    public static final int dc_genesis_reactpro_w = R.drawable.dc_genesis_reactpro_w;
    public static final int dc_mares_puck = R.drawable.dc_mares_puck;
    public static final int dc_mares_puck_air = R.drawable.dc_mares_puck_air;
    public static final int dc_oc_atom2 = R.drawable.dc_oc_atom2;
    public static final int dc_oc_atom3 = R.drawable.dc_oc_atom3;
    public static final int dc_oc_geo = R.drawable.dc_oc_geo;
    public static final int dc_oc_geo_2 = R.drawable.dc_oc_geo_2;
    public static final int dc_oc_oc1 = R.drawable.dc_oc_oc1;
    public static final int dc_oc_oci_y = R.drawable.dc_oc_oci_y;
    public static final int dc_oc_ocs = R.drawable.dc_oc_ocs;
    public static final int dc_oc_proplus2 = R.drawable.dc_oc_proplus2;
    public static final int dc_oc_proplus3_bis = R.drawable.dc_oc_proplus3_bis;
    public static final int dc_oc_veo2 = R.drawable.dc_oc_veo2;
    public static final int dc_oc_veo3 = R.drawable.dc_oc_veo3;
    public static final int dc_oc_veo_250 = R.drawable.dc_oc_veo_250;
    public static final int dc_oc_vt3 = R.drawable.dc_oc_vt3;
    public static final int dc_oc_vt4 = R.drawable.dc_oc_vt4;
    public static final int dc_sher_wisdom3 = R.drawable.dc_sher_wisdom3;
    public static final int dc_sherwood_insight2 = R.drawable.dc_sherwood_insight2;
    public static final int dc_sherwood_insight_w = R.drawable.dc_sherwood_insight_w;
    public static final int dc_sherwood_wisdom2_navcon = R.drawable.dc_sherwood_wisdom2_navcon;
    public static final int dc_suunto_cobra = R.drawable.dc_suunto_cobra;
    public static final int dc_suunto_cobra2 = R.drawable.dc_suunto_cobra2;
    public static final int dc_suunto_cobra3 = R.drawable.dc_suunto_cobra3;
    public static final int dc_suunto_d4 = R.drawable.dc_suunto_d4;
    public static final int dc_suunto_d4i = R.drawable.dc_suunto_d4i;
    public static final int dc_suunto_d6 = R.drawable.dc_suunto_d6;
    public static final int dc_suunto_d6i = R.drawable.dc_suunto_d6i;
    public static final int dc_suunto_d9 = R.drawable.dc_suunto_d9;
    public static final int dc_suunto_d9tx = R.drawable.dc_suunto_d9tx;
    public static final int dc_suunto_dx = R.drawable.dc_suunto_dx;
    public static final int dc_suunto_helo2 = R.drawable.dc_suunto_helo2;
    public static final int dc_suunto_vyper = R.drawable.dc_suunto_vyper;
    public static final int dc_suunto_vyperair = R.drawable.dc_suunto_vyperair;
    public static final int dc_suunto_vytec = R.drawable.dc_suunto_vytec;
    public static final int dc_suunto_zoop = R.drawable.dc_suunto_zoop;
    public static final int dc_tus_iq900_zen = R.drawable.dc_tus_iq900_zen;
    /**
     * The last five use the ic_computer_ prefix and a _128 suffix instead of dc_; look them up by
     * these exact names.
     */
    public static final int ic_computer_bluebuddy_128 = R.drawable.ic_computer_bluebuddy_128;
    public static final int ic_computer_dcbuddy_128 = R.drawable.ic_computer_dcbuddy_128;
    public static final int ic_computer_maxtec_128 = R.drawable.ic_computer_maxtec_128;
    public static final int ic_computer_sdb_128 = R.drawable.ic_computer_sdb_128;
    public static final int ic_computer_techbuddy_128 = R.drawable.ic_computer_techbuddy_128;
}
