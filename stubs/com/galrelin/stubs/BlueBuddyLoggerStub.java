// Stands in for the BlueBuddy logger: a BLE peripheral with the logger's UART service, answering over Robolectric's GATT shadows.
package com.galrelin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BlueBuddyLoggerStub extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

	public final BluetoothDevice device;
	private final String name;
	private BluetoothGattCallback client;
	private BluetoothGattCharacteristic tx;

	/** type: the advertised name; name: the one the logger answers when asked. */
	public BlueBuddyLoggerStub(String address, String type, String name) {
		this.name = name;
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(type);
		shadowOf(device).setGattConnectionInterceptor(this);
	}

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		BluetoothGattService s = new BluetoothGattService(BlueBuddyCommunicationManager.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BlueBuddyCommunicationManager.RX,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		tx = new BluetoothGattCharacteristic(BlueBuddyCommunicationManager.TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(BlueBuddyCommunicationManager.CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(rx);
		s.addCharacteristic(tx);
		ShadowBluetoothGatt g = shadowOf(gatt);
		g.addDiscoverableService(s);
		g.allowCharacteristicNotification(tx);
		client = g.getGattCallback();
		g.setGattCallback(this);
		g.notifyConnection(device.getAddress());
	}

	/** The logger drops the link. */
	public void dropLink() {
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		client.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		client.onServicesDiscovered(gatt, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
		client.onDescriptorWrite(gatt, d, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
		client.onCharacteristicWrite(gatt, c, status);
		byte[] req = c.getValue();
		if (req.length == 1 && req[0] == BlueBuddyCommunicationManager.CMD_NAME
				&& Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(BlueBuddyCommunicationManager.CCC).getValue())) {
			byte[] reply = name.getBytes(StandardCharsets.UTF_8);
			tx.setValue(reply);
			client.onCharacteristicChanged(gatt, tx, reply);
		}
	}
}
