/*
 * Bundle keys and command strings forming the message protocol between clients and BarcodeService;
 * mc_serviceCmd keys the command, and mc_serviceData carries both command arguments and the reply
 * text.
 */
package amobile.android.barcodesdk.services;

public interface IBarcodeService {
	
	final String mc_serviceCmd = "Barcode.Service.cmd";
	final String mc_serviceData = "Barcode.Service.data";
	final String mc_cmdStartScan = "startScan";
	final String mc_cmdStartScanh = "startScanh";
	final String mc_cmdStopScan = "stopScan";
	final String mc_cmdStopScanh = "stopScanh";
	final String mc_cmdSetTimeOut = "setTimeout";
	final String mc_cmdSetParameter = "setParameter";
	final String mc_cmdDispatchEnable = "dispatchEnable";
	final String mc_cmdDispatchDisable = "dispatchDisable";
	final String mc_cmdSetLightMode2D = "setLightMode2D";
	
	final String mc_ScanningId = "scanning-id";
	final int mc_respNG = -1;
	final int mc_respGood = 1;
    
}
