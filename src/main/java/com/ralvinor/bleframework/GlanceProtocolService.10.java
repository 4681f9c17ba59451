package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import java.lang.ref.WeakReference;

public class GlanceProtocolService extends BluetoothLeService {

    protected final GlanceDeviceList mGlanceDeviceList = new GlanceDeviceList(1);

    /**
     * The class is static and holds only a weak reference, so queued delayed messages do not keep
     * the service alive. This covers the 2000 ms retries and the 1000 ms poll. Once the service is
     * collected, any message still pending is ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<GlanceProtocolService> mService;

        public MyHandler(GlanceProtocolService service) {
            mService = new WeakReference<GlanceProtocolService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // This is null once the service has been collected, and then the message is dropped.
            final GlanceProtocolService service = mService.get();
            if (service != null){
                switch (msg.what) {
                    case 1001: {
                        String address = msg.getData().getString("address");
                        Log.d("GlanceProtocolService", "handleMessage MSG_SEND_PSTORAGE_LOG_INFO");
                        service.sendPstorageLogInfoHandler(address);
                        break;
                    }
                    case 1002: {
                        String address = msg.getData().getString("address");
                        // Bundle.getInt yields 0 when the key is absent, so a message without
                        // seqNo requests sequence 0.
                        int seqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_LOG_DATA");
                        service.sendPartialLogDataHandler(address, seqNo);
                    break;
                    }
                    case 1003: {
                        String address = msg.getData().getString("address");
                        int seqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_SLEEP_LOG_DATA");
                        service.sendPartialSleepLogDataHandler(address, seqNo);
                        break;
                    }
                    case 1007: {
                        String address = msg.getData().getString("address");
                        int seqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_PRORUN_LOG_DATA");
                        service.sendPartialProRunLogDataHandler(address, seqNo);
                            break;
                    }
                    case 1008: {
                        String address = msg.getData().getString("address");
                        int seqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_DEBUG_LOG_DATA");
                        service.sendPartialDebugLogDataHandler(address, seqNo);
                        break;
                    }
                    case 1000: {
                        // keep polling for UART timeouts while the service asks for it
                        boolean needCheckUartSentTimeout = service.checkUartSentTimeout();
                        if (needCheckUartSentTimeout) {
                            // Polling stops as soon as checkUartSentTimeout returns false. Message
                            // 1000 must be posted again elsewhere to restart it.
                            sendEmptyMessageDelayed(1000, 1000L);
                        }
                        break;

                    }
                    case 1004: {
                        Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE address:" + device.getAddress());
                            // This runs for every non-null device before the state check, so it
                            // also fires for repeated and unknown disconnects.
                            service.onDisconnected(device);
                            synchronized( service.mDeviceList) {
                                // ACTION_GATT_DISCONNECTED is broadcast only on a real transition.
                                // A device that is unknown or already disconnected gets no
                                // broadcast. Both lookups run under the lock, so they see the same
                                // entry as long as other writers also lock mDeviceList.
                                if (service.mDeviceList.findDeviceService(device.getAddress()) != null &&
                                        service.mDeviceList.findDeviceService(device.getAddress()).getConnectionState() != BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
                                    service.mDeviceList.setConnectionState(device.getAddress(), BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED);
                                    service.broadcastUpdate("com.ralvinor.bleframework.ACTION_GATT_DISCONNECTED", device);
                                } else {
                                    Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE service.mDeviceList.getDeviceNumber():" + service.mDeviceList.getDeviceNumber());
                                    Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE do nothing becasue device already in STATE_DISCONNECTED or device not in mDeviceList");
                                }
                            }
                        }
                        break;
                    }
                    case 1005: {
                        Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE address:" + device.getAddress());
                            service.onDisconnected(device);
                            synchronized( service.mDeviceList) {
                                // Unlike message 1004, this path forces the state to disconnected
                                // with no check. It sends the status-133 broadcast even for
                                // unknown or already disconnected devices. The broadcast is sent
                                // after the lock is released.
                                service.mDeviceList.setConnectionState(device.getAddress(), BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED);
                            }
                            service.broadcastUpdate("com.ralvinor.bleframework.ACTION_GATT_CONNECTION_STATUS_133", device);
                        }
                        break;
                    }
                    case 1006: {
                        Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCOVER_SERVICE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCOVER_SERVICE address:" + device.getAddress());
                            synchronized( service.mDeviceList) {
                                if (service.mDeviceList.findDeviceService(device) != null) {
                                    // The device's discovery state is set back to not started
                                    // before all devices are disconnected.
                                    service.mDeviceList.findDeviceService(device).setServiceDiscoveredState(BluetoothDeviceList.DiscoveringServiceState.STATE_NOT_STARTED);
                                }
                            }
                        }
                        // This runs even when the message carries no device, so every connection
                        // is dropped regardless.
                        service.disconnectAll();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Sends one partial log-data request for seqNo. The return code decides between success, a
     * delayed retry of the same seqNo, and a final error broadcast.
     */
    private void sendPartialLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
        // An unknown address ends the sequence quietly. There is no broadcast and no retry, and
        // the UART and request state stay as they were.
        if(deviceService == null) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if(glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPstorageLogInfoHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }

        int retCode = getLOGDataInternal(address, seqNo);
        // A zero return counts as success only if the retry counter accepts another increment. If
        // the increment returns false, code 0 falls into the non-retryable branch below and an
        // error is broadcast. A nonzero code does not touch the counter here, so a code 3 or 9
        // increments it only once, below.
        if (retCode == 0 && glanceDevice.IncrementRequestGetLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialLogDataHandler success");
        } else if (retCode != 5 && retCode != 7 && retCode != 2) {
            if ((retCode != 3 && retCode != 9) || !glanceDevice.IncrementRequestGetLogDataRetry(5)) {
                // not retryable or retries used up
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetLogData();
                glanceDevice.resetLogData();

                // mRet is set after resetLogData so that the reset cannot clear it. Every final
                // failure here is reported as ERROR_INCORRECT_CHECKSUM, whatever retCode was.
                glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

                broadcastGetLogData("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE", deviceService.getBluetoothDevice(), glanceDevice.getLogData(), glanceDevice.getLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialLogDataHandler other error:" + retCode + " no retry");
            } else {
                // codes 3 and 9 are retried after a delay
                Log.e("GlanceProtocolService", "sendPartialLogDataHandler fail, error code:" + retCode + ", retry after " + 2000 + " ms");
                Message msg=new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1002;
                msg.setData(bundle);
                // The what code is shared by every address. Removing it first leaves at most one
                // pending log-data retry, so a retry queued for another address is dropped.
                mHandler.removeMessages(1002);
                // The retry resends the same seqNo after 2000 ms. Codes 3 and 9 keep retrying
                // until the increment with limit 5 returns false.
                mHandler.sendMessageDelayed(msg, 2000L);
            }
        } else {
            // codes 5, 7 and 2: no more retry
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetLogData();
            glanceDevice.resetLogData();

            glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

            broadcastGetLogData("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE", deviceService.getBluetoothDevice(), glanceDevice.getLogData(), glanceDevice.getLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialLogDataHandler fail, error code:" + retCode + " no retry");
        }
    }

    /**
     * This has the same flow as sendPartialLogDataHandler for sleep log data. It uses its own
     * retry counter, message 1003 and its own response action.
     */
    private void sendPartialSleepLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
        if(deviceService == null) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);

            if(glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }

        int retCode = getSleepLOGDataInternal(address, seqNo);
        if (retCode == 0 && glanceDevice.IncrementRequestGetSleepLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler success");
        } else if (retCode != 5 && retCode != 7 && retCode != 2) {
            if ((retCode != 3 && retCode != 9) || !glanceDevice.IncrementRequestGetSleepLogDataRetry(5)) {
                // not retryable or retries used up
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetSleepLogData();
                glanceDevice.resetSleepLogData();

                glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

                broadcastGetSleepLogData("com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE", deviceService.getBluetoothDevice(), glanceDevice.getSleepLogData(), glanceDevice.getSleepLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialLogDataHandler other error:" + retCode + " no retry");
            } else {
                // codes 3 and 9 are retried after a delay
                Log.e("GlanceProtocolService", "sendPartialSleepLogDataHandler fail, error code:" + retCode + ", retry after " + 2000 + " ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1003;
                msg.setData(bundle);

                mHandler.removeMessages(1003);
                mHandler.sendMessageDelayed(msg, 2000L);
            }
        } else {
            // codes 5, 7 and 2: no more retry
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetSleepLogData();
            glanceDevice.resetSleepLogData();
            glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

            broadcastGetSleepLogData("com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE", deviceService.getBluetoothDevice(), glanceDevice.getSleepLogData(), glanceDevice.getSleepLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialSleepLogDataHandler fail, error code:" + retCode + " no retry");
        }
    }

    /**
     * This has the same flow as sendPartialLogDataHandler for ProRun log data. It uses its own
     * retry counter, message 1007 and its own response action.
     */
    private void sendPartialProRunLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
        if(deviceService == null) {
            Log.d("GlanceProtocolService", "sendPartialProRunLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);

            if(glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPartialProRunLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }

        int retCode = getProRunLOGDataInternal(address, seqNo);
        if (retCode == 0 && glanceDevice.IncrementRequestGetProRunLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialProRunLogDataHandler success");
        } else if (retCode != 5 && retCode != 7 && retCode != 2) {
            if ((retCode != 3 && retCode != 9) || !glanceDevice.IncrementRequestGetProRunLogDataRetry(5)) {
                // not retryable or retries used up
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetProRunLogData();
                glanceDevice.resetProRunLogData();

                glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

                broadcastGetProRunLogData("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE", deviceService.getBluetoothDevice(), glanceDevice.getProRunLogData(), glanceDevice.getProRunLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialLogDataHandler other error:" + retCode + " no retry");
            } else {
                // codes 3 and 9 are retried after a delay
                Log.e("GlanceProtocolService", "sendPartialProRunLogDataHandler fail, error code:" + retCode + ", retry after " + 2000 + " ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1007;
                msg.setData(bundle);

                mHandler.removeMessages(1007);
                mHandler.sendMessageDelayed(msg, 2000L);
            }
        } else {
            // codes 5, 7 and 2: no more retry
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetProRunLogData();
            glanceDevice.resetProRunLogData();
            glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

            broadcastGetProRunLogData("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE", deviceService.getBluetoothDevice(), glanceDevice.getProRunLogData(), glanceDevice.getProRunLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialProRunLogDataHandler fail, error code:" + retCode + " no retry");
        }
    }

    /**
     * This has the same flow as sendPartialLogDataHandler for debug log data. It uses its own
     * retry counter, message 1008 and a 2000 ms retry delay.
     */
    private void sendPartialDebugLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
        if(deviceService == null) {
            Log.d("GlanceProtocolService", "sendPartialDebugLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);

            if(glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPartialDebugLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }

        int retCode = getDebugLOGDataInternal(address, seqNo);
        if (retCode == 0 && glanceDevice.IncrementRequestGetDebugLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialDebugLogDataHandler success");
        } else if (retCode != 5 && retCode != 7 && retCode != 2) {
            if ((retCode != 3 && retCode != 9) || !glanceDevice.IncrementRequestGetDebugLogDataRetry(5)) {
                // not retryable or retries used up
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetDebugLogData();
                glanceDevice.resetDebugLogData();

                glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

                broadcastGetDebugLogData("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE", deviceService.getBluetoothDevice(), glanceDevice.getDebugLogData(), glanceDevice.getDebugLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialDebugLogDataHandler other error:" + retCode + " no retry");
            } else {
                // codes 3 and 9 are retried after a delay
                Log.e("GlanceProtocolService", "sendPartialDebugLogDataHandler fail, error code:" + retCode + ", retry after " + 5 + " ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1008;
                msg.setData(bundle);

                mHandler.removeMessages(1008);
                mHandler.sendMessageDelayed(msg, 2000L);
            }
        } else {
            // codes 5, 7 and 2: no more retry
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetDebugLogData();
            glanceDevice.resetDebugLogData();
            glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

            broadcastGetDebugLogData("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE", deviceService.getBluetoothDevice(), glanceDevice.getDebugLogData(), glanceDevice.getDebugLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialDebugLogDataHandler fail, error code:" + retCode + " no retry");
        }
    }

    /**
     * This follows the same retry pattern as the partial log handlers, with message 1001 and its
     * own counter. Its failures are never broadcast. Code 2 is not grouped with 5 and 7, so it
     * takes the non-retryable branch under the retry check.
     */
    private void sendPstorageLogInfoHandler(String address) {
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);

        if(glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPstorageLogInfoHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }

        int retCode = getPstorageLogInfoInternal(address);
        if (retCode == 0 && glanceDevice.IncrementSendPstorageLogInfoRetry(5)) {
            Log.d("GlanceProtocolService", "sendPstorageLogInfoHandler success");
        } else if (retCode != 5 && retCode != 7) {
            if ((retCode != 3 && retCode != 9) || !glanceDevice.IncrementSendPstorageLogInfoRetry(5)) {
                // not retryable or retries used up
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestingGetPstorageLogInfo();
                Log.e("GlanceProtocolService", "sendPstorageLogInfoHandler other error:" + retCode + " no retry");
            } else {
                // codes 3 and 9 are retried after a delay
                Log.e("GlanceProtocolService", "sendPstorageLogInfoHandler fail, error code:" + retCode + ", retry after " + 2000 + " ms");
                Message msg=new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                msg.what = 1001;
                msg.setData(bundle);
                mHandler.removeMessages(1001);
                mHandler.sendMessageDelayed(msg, 2000L);
            }
        } else {
            // codes 5 and 7: no more retry
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestingGetPstorageLogInfo();
            Log.e("GlanceProtocolService", "sendPstorageLogInfoHandler fail, error code:" + retCode + " no retry");
        }
    }

}
