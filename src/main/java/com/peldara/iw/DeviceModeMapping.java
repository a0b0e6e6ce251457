package com.peldara.iw;

import java.util.ArrayList;
import java.util.List;

/**
 * Model names of the OnCell devices Central knows, by AP id and HW id as Device holds them
 * (ProcessThreadUDP stores the hex digits read as a decimal number: AP id 0x80003500 -> 80003500,
 * HW id 0x3510 -> 3510; the pairs are those of dsci.SupportedId). The DB table DEVICE_MODEL_NAME_FK
 * (seeded by src/main/install/schema.sql with the same names) is the first source (DEVICE_MODEL_VIEW);
 * DeviceDAO falls back to this one.
 */
public class DeviceModeMapping {

	public static class DeviceModel {
		private long apId;
		private int hwId;
		private String modelName;

		public DeviceModel(long apId, int hwId, String modelName) {
			this.apId = apId;
			this.hwId = hwId;
			this.modelName = modelName;
		}

		public String getModelName() {
			return modelName;
		}
	}

	/**
	 * Only the static block adds to this list.
	 */
	private static final List<DeviceModel> models = new ArrayList<DeviceModel>();

	static {
		// Two HW ids share each AP id, so both values must match to find a model.
		models.add(new DeviceModel(80003500L, 3510, "OnCell G3111-HSPA"));
		models.add(new DeviceModel(80003500L, 3550, "OnCell G3111-HSPA-T"));
		models.add(new DeviceModel(80003600L, 3511, "OnCell G3151-HSPA"));
		models.add(new DeviceModel(80003600L, 3551, "OnCell G3151-HSPA-T"));
	}

	// null when the pair is unknown
	public static DeviceModel getDeviceModel(long apId, int hwId) {
		// The search is linear and the first match wins. A duplicate pair added later would never
		// be returned.
		for (DeviceModel model : models) {
			if (model.apId == apId && model.hwId == hwId) {
				return model;
			}
		}
		return null;
	}
}
