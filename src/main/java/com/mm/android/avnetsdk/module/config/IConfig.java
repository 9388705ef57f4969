package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;

/**
 * One handler per E_ConfigType, chosen by CConfigFuncMdl. Each call returns true on success.
 */
public interface IConfig {
	public boolean setConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam);
	public boolean getConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam);
	public boolean delConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam);
}
