/*
 * Maps alert type keys to drawable resources and sets them on an ImageView, with separate selected
 * and unselected artwork for each key. Both maps are built once, when the class is initialized, by
 * the same builder, so a key added there gets both variants together. Lookups use exact string
 * keys, and unknown keys, including null, fall back to the "other" icons in the matching selected
 * state.
 */
package swipe.android.titanHst.utils;

import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import swipe.android.titanHst.R;

public class AlertTypeDrawableFactory {
    /**
     * Built at class load and only read afterwards; the selected map holds the _selected drawable
     * for every key, the unselected map the plain one.
     */
    private static Map<String, Integer> selectedMapping = buildAlertTypeMapping(true);
    private static Map<String, Integer> unselectedMapping = buildAlertTypeMapping(false);

    /**
     * Each put pairs a key with one of two drawables chosen by the flag, so every key needs both a
     * plain and a _selected resource or the R reference will not compile.
     */
    private static Map<String, Integer> buildAlertTypeMapping(boolean selected) {
        Map<String, Integer> typeMapping = new HashMap<>();
        // biological and biohazard, further down, share the same pair of drawables, so either key
        // shows the same icon.
        typeMapping.put("biological", selected ? R.drawable.alert_biohazard_selected : R.drawable.alert_biohazard);
        typeMapping.put("cigarette", selected ? R.drawable.alert_cigarette_selected : R.drawable.alert_cigarette);
        typeMapping.put("bomb", selected ? R.drawable.alert_bomb_selected : R.drawable.alert_bomb);
        typeMapping.put("cloud", selected ? R.drawable.alert_cloud_selected : R.drawable.alert_cloud);
        // These drawables are also the fallback in setAlertTypeImageResource, so changing them
        // changes how every unknown type looks.
        typeMapping.put("other", selected ? R.drawable.alert_other_selected : R.drawable.alert_other);
        typeMapping.put("bully", selected ? R.drawable.alert_bully_selected : R.drawable.alert_bully);
        typeMapping.put("fist", selected ? R.drawable.alert_fist_selected : R.drawable.alert_fist);
        typeMapping.put("fire", selected ? R.drawable.alert_fire_selected : R.drawable.alert_fire);
        typeMapping.put("earthquake", selected ? R.drawable.alert_earthquake_selected : R.drawable.alert_earthquake);
        typeMapping.put("flood", selected ? R.drawable.alert_flood_selected : R.drawable.alert_flood);
        // gun, knife and gun_knife are three separate keys; the combined type does not fall back
        // to either single icon.
        typeMapping.put("gun", selected ? R.drawable.alert_gun_selected : R.drawable.alert_gun);
        // home_visit, home_location and home_lock each have their own drawables; none of them
        // reuses lock.
        typeMapping.put("home_visit", selected ? R.drawable.alert_home_visit_selected : R.drawable.alert_home_visit);
        typeMapping.put("terrorist", selected ? R.drawable.alert_terrorist_selected : R.drawable.alert_terrorist);
        typeMapping.put("tornado", selected ? R.drawable.alert_tornado_selected : R.drawable.alert_tornado);
        typeMapping.put("water", selected ? R.drawable.alert_water_selected : R.drawable.alert_water);
        typeMapping.put("duck_cover", selected ? R.drawable.alert_duck_cover_selected : R.drawable.alert_duck_cover);
        typeMapping.put("lock", selected ? R.drawable.alert_lock_selected : R.drawable.alert_lock);
        typeMapping.put("stranger", selected ? R.drawable.alert_stranger_selected : R.drawable.alert_stranger);
        typeMapping.put("knife", selected ? R.drawable.alert_knife_selected : R.drawable.alert_knife);
        typeMapping.put("biohazard", selected ? R.drawable.alert_biohazard_selected : R.drawable.alert_biohazard);
        typeMapping.put("medical", selected ? R.drawable.alert_medical_selected : R.drawable.alert_medical);
        typeMapping.put("package", selected ? R.drawable.alert_package_selected : R.drawable.alert_package);
        typeMapping.put("vehicle", selected ? R.drawable.alert_vehicle_selected : R.drawable.alert_vehicle);
        typeMapping.put("missing", selected ? R.drawable.alert_missing_selected : R.drawable.alert_missing);
        typeMapping.put("goat", selected ? R.drawable.alert_goat_selected : R.drawable.alert_goat);
        // shelter and shelter_circle are separate keys with separate artwork.
        typeMapping.put("shelter", selected ? R.drawable.alert_shelter_selected : R.drawable.alert_shelter);
        typeMapping.put("forklift", selected ? R.drawable.alert_forklift_selected : R.drawable.alert_forklift);
        typeMapping.put("battery", selected ? R.drawable.alert_battery_selected : R.drawable.alert_battery);
        // car_accident and car_crash look alike but map to different drawables, so a server
        // sending one will not show the other's icon.
        typeMapping.put("car_accident", selected ? R.drawable.alert_car_accident_selected : R.drawable.alert_car_accident);
        typeMapping.put("checkmark", selected ? R.drawable.alert_checkmark_selected : R.drawable.alert_checkmark);
        typeMapping.put("chemical", selected ? R.drawable.alert_chemical_selected : R.drawable.alert_chemical);
        typeMapping.put("dress_code", selected ? R.drawable.alert_dress_code_selected : R.drawable.alert_dress_code);
        typeMapping.put("drugged", selected ? R.drawable.alert_drugged_selected : R.drawable.alert_drugged);
        typeMapping.put("evacuate", selected ? R.drawable.alert_evacuate_selected : R.drawable.alert_evacuate);
        typeMapping.put("gas_mask", selected ? R.drawable.alert_gas_mask_selected : R.drawable.alert_gas_mask);
        typeMapping.put("graduate", selected ? R.drawable.alert_graduate_selected : R.drawable.alert_graduate);
        typeMapping.put("home_location", selected ? R.drawable.alert_home_location_selected : R.drawable.alert_home_location);
        typeMapping.put("home_lock", selected ? R.drawable.alert_home_lock_selected : R.drawable.alert_home_lock);
        typeMapping.put("house_party", selected ? R.drawable.alert_house_party_selected : R.drawable.alert_house_party);
        typeMapping.put("lost", selected ? R.drawable.alert_lost_selected : R.drawable.alert_lost);
        typeMapping.put("no_power", selected ? R.drawable.alert_no_power_selected : R.drawable.alert_no_power);
        typeMapping.put("notebook", selected ? R.drawable.alert_notebook_selected : R.drawable.alert_notebook);
        typeMapping.put("hold_door", selected ? R.drawable.alert_hold_door_selected : R.drawable.alert_hold_door);
        typeMapping.put("quiet", selected ? R.drawable.alert_quiet_selected : R.drawable.alert_quiet);
        typeMapping.put("sick", selected ? R.drawable.alert_sick_selected : R.drawable.alert_sick);
        typeMapping.put("spiked", selected ? R.drawable.alert_spiked_selected : R.drawable.alert_spiked);
        typeMapping.put("test", selected ? R.drawable.alert_test_selected : R.drawable.alert_test);
        typeMapping.put("wildlife", selected ? R.drawable.alert_wildlife_selected : R.drawable.alert_wildlife);
        typeMapping.put("wildfire", selected ? R.drawable.alert_wildfire_selected : R.drawable.alert_wildfire);
        typeMapping.put("wrench", selected ? R.drawable.alert_wrench_selected : R.drawable.alert_wrench);
        typeMapping.put("x", selected ? R.drawable.alert_x_selected : R.drawable.alert_x);
        // Here the key and the resource names differ, so search by key rather than by resource
        // name when tracing this type.
        typeMapping.put("nasal_spray", selected ? R.drawable.alert_narcan_selected : R.drawable.alert_narcan);
        // The _circle keys are types of their own, e.g. shelter_circle shows different artwork
        // from shelter.
        typeMapping.put("hands_circle", selected ? R.drawable.alert_hands_circle_selected : R.drawable.alert_hands_circle);
        typeMapping.put("shelter_circle", selected ? R.drawable.alert_shelter_circle_selected : R.drawable.alert_shelter_circle);
        typeMapping.put("people_circle", selected ? R.drawable.alert_people_circle_selected : R.drawable.alert_people_circle);
        typeMapping.put("lockdown_circle", selected ? R.drawable.alert_lockdown_circle_selected : R.drawable.alert_lockdown_circle);
        typeMapping.put("fallen_tree", selected ? R.drawable.alert_fallen_tree_selected : R.drawable.alert_fallen_tree);
        typeMapping.put("car_crash", selected ? R.drawable.alert_car_crash_selected : R.drawable.alert_car_crash);
        typeMapping.put("skunk", selected ? R.drawable.alert_skunk_selected : R.drawable.alert_skunk);
        typeMapping.put("helicopter", selected ? R.drawable.alert_helicopter_selected : R.drawable.alert_helicopter);
        typeMapping.put("hang_glider", selected ? R.drawable.alert_hang_glider_selected : R.drawable.alert_hang_glider);
        typeMapping.put("drone", selected ? R.drawable.alert_drone_selected : R.drawable.alert_drone);
        typeMapping.put("leak", selected ? R.drawable.alert_leak_selected : R.drawable.alert_leak);
        typeMapping.put("fight", selected ? R.drawable.alert_fight_selected : R.drawable.alert_fight);
        typeMapping.put("escort", selected ? R.drawable.alert_escort_selected : R.drawable.alert_escort);
        // security and security_team map to different drawables.
        typeMapping.put("security", selected ? R.drawable.alert_security_selected : R.drawable.alert_security);
        typeMapping.put("wheelchair", selected ? R.drawable.alert_wheelchair_selected : R.drawable.alert_wheelchair);
        typeMapping.put("syringe", selected ? R.drawable.alert_syringe_selected : R.drawable.alert_syringe);
        // Another key whose resource name differs: train_man uses the alert_train drawables.
        typeMapping.put("train_man", selected ? R.drawable.alert_train_selected : R.drawable.alert_train);
        typeMapping.put("gun_knife", selected ? R.drawable.alert_gun_knife_selected : R.drawable.alert_gun_knife);
        // police and police_car are distinct keys with distinct drawables.
        typeMapping.put("police", selected ? R.drawable.alert_police_selected : R.drawable.alert_police);
        typeMapping.put("police_car", selected ? R.drawable.alert_police_car_selected : R.drawable.alert_police_car);
        typeMapping.put("security_team", selected ? R.drawable.alert_security_team_selected : R.drawable.alert_security_team);
        typeMapping.put("ambulance", selected ? R.drawable.alert_ambulance_selected : R.drawable.alert_ambulance);
        typeMapping.put("slip_fall", selected ? R.drawable.alert_slip_fall_selected : R.drawable.alert_slip_fall);
        // Keys are strings even when numeric, so this type must arrive as the string "911".
        typeMapping.put("911", selected ? R.drawable.alert_911_selected : R.drawable.alert_911);
        typeMapping.put("beard", selected ? R.drawable.alert_beard_selected : R.drawable.alert_beard);
        typeMapping.put("moose", selected ? R.drawable.alert_moose_selected : R.drawable.alert_moose);
        // A new alert type needs another put here; without one it shows the other icon with no
        // error.
        typeMapping.put("golf_cart", selected ? R.drawable.alert_golf_cart_selected : R.drawable.alert_golf_cart);
        // Nothing in this class modifies the map after it is returned.
        return typeMapping;
    }

    /**
     * Callers pass the alert type key as received plus whether the icon should look selected;
     * imageView must be non-null, and it always receives some resource.
     */
    public static void setAlertTypeImageResource(String alertType, ImageView imageView, boolean selected) {
        Map<String, Integer> typeMapping = selected ? selectedMapping : unselectedMapping;
        // HashMap.get accepts null, so a null alertType misses here instead of throwing; matching
        // is case-sensitive, so "Fire" also misses.
        Integer drawableRes = typeMapping.get(alertType);
        if (drawableRes == null) {
            // The fallback keeps the selected state, e.g. an unknown type "ice" with selected true
            // gives alert_other_selected.
            drawableRes = selected ? R.drawable.alert_other_selected : R.drawable.alert_other;
        }
        // drawableRes is non-null here because of the fallback, so unboxing it cannot throw.
        imageView.setImageResource(drawableRes);
    }

}
