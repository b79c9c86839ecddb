// Host part (test class path): a stand-in remote (NL26) over Bluetooth LE, for the phone's Bluetooth as Robolectric
// shadows it. It advertises now and then as a remote does (its name, and its hardware, firmware and serial in the
// manufacturer data), and takes a firmware update on its DFU service: each package opened (0), written in frames on
// the data characteristic and closed (3), after which it runs the release the package names.
package me.jalnerel.jalnerel.host.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object BleRemote {
    private const val COMPANY_ID = 7
    private val DFU_SERVICE = UUID.fromString("1D14D6EE-FD63-4FA1-BFA4-8F47B42119F0")
    private val DFU_CONTROL = UUID.fromString("F7BF3564-FB6D-4E53-88A4-5E37E0326063")
    private val DFU_DATA = UUID.fromString("984227F3-34FC-4045-A5D0-2C581F81A153")

    var name = ""; private set
    /** the serial number the light's remote record carries (11 characters) */
    var serial = ""; private set
    @Volatile var firmware = ""; private set
    /** the packages of the last update, as closed */
    val packages = CopyOnWriteArrayList<ByteArray>()
    private var mac = ""
    @Volatile var on = false; private set
    @Volatile private var runs = 0
    private val sessions = CopyOnWriteArrayList<Session>()

    /** Switches the remote of [uid] (as StandInDevice.pairRemote keeps it) on in range. */
    fun start(uid: Long, firmware: String = "1.0.0") {
        stop()
        serial = "R" + uid.toString().padStart(10, '0')
        name = "NL26 " + uid.toString().takeLast(4)
        mac = "4E:32:36:" + serial.takeLast(6).chunked(2).joinToString(":")
        this.firmware = firmware
        packages.clear()
        on = true
        val run = ++runs
        // as a remote does, it advertises while no phone is connected to it
        Thread { while (on && run == runs) { Handler(Looper.getMainLooper()).post { if (on && sessions.none { it.connected }) advertise() }; Thread.sleep(500) } }
            .apply { isDaemon = true; start() }
    }

    fun stop() { on = false; sessions.clear() }

    private fun version(v: String) = v.split('.').map { it.toInt() }.let { (it[0] * 100 + it[1] * 10 + it[2]).toShort() }

    /** 17 bytes: [2,4) hardware, [4,6) firmware (little endian, 123 = 1.2.3), [6,17) the serial */
    private fun manufacturerData() = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN).apply {
        putShort(0); putShort(version("1.0.0")); putShort(version(firmware)); put(serial.toByteArray(Charsets.US_ASCII))
    }.array()

    /** One advertisement, to the scans running (a scan's empty filter list lets all through, as on a phone). */
    private fun advertise() {
        @Suppress("DEPRECATION") val adapter = BluetoothAdapter.getDefaultAdapter()
        val scanner = shadowOf(adapter.bluetoothLeScanner ?: return)
        val data = manufacturerData(); val nameBytes = name.toByteArray()
        val record = ByteArrayOutputStream().apply {
            write(byteArrayOf(2, 1, 6))
            write(data.size + 3); write(0xFF); write(COMPANY_ID and 0xFF); write(COMPANY_ID shr 8); write(data)
            write(nameBytes.size + 1); write(9); write(nameBytes)
        }.toByteArray()
        val parsed = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, record) as ScanRecord
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> Session(gatt).also { sessions += it }.open() }
        val result = ScanResult(device, parsed, -60, System.nanoTime())
        for (scan in scanner.activeScans) if (scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) })
            scan.scanCallback()?.onScanResult(1, result)
    }

    /** One GATT connection of the phone to the remote. */
    private class Session(private val gatt: BluetoothGatt) : BluetoothGattCallback() {
        private val shadow = shadowOf(gatt)
        private val app: BluetoothGattCallback = shadow.gattCallback
        private val data = ByteArrayOutputStream()

        fun open() {
            val service = BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            for (uuid in listOf(DFU_CONTROL, DFU_DATA))
                service.addCharacteristic(BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            shadow.addDiscoverableService(service)
            shadow.setGattCallback(this)
            Handler(Looper.getMainLooper()).postDelayed({ if (on) shadow.notifyConnection(mac) }, 50)
        }

        val connected get() = shadow.isConnected

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            val bytes = ch.value ?: ByteArray(0)
            when {
                ch.uuid == DFU_DATA -> data.write(bytes)
                bytes.contentEquals(byteArrayOf(0)) -> data.reset()
                bytes.contentEquals(byteArrayOf(3)) -> {
                    packages += data.toByteArray()
                    // it reboots into the release the image names (the app image does, a stack image needn't)
                    Regex("\\d+\\.\\d+\\.\\d+").find(String(packages.last(), Charsets.ISO_8859_1))?.let { firmware = it.value }
                }
            }
            app.onCharacteristicWrite(g, ch, status)
        }

        /** the link's state reaches the app a moment after, as over the air (the shadow calls back within connect/disconnect) */
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) sessions.remove(this) else sessions.addIfAbsent(this)
            Handler(Looper.getMainLooper()).post { app.onConnectionStateChange(g, status, newState) }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
    }
}
