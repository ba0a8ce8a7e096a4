/*
 * Reads a dive computer's memory into a byte array on an AsyncTask background thread.
 * doInBackground checks the single Config, allocates endAddress - startAddress bytes and registers
 * listeners with the DeviceLink singleton. It then runs a format-specific wake-up where one
 * exists, followed by either the paged loop or the linear loop. Each loop sets a shared state to
 * REQUESTED and polls it with waitForState, while dataListener, driven by the link, gathers reply
 * bytes into packet and moves the state to RECEIVING, COMPLETE or RETRY. A filled packet goes
 * through parsePacket, which checks the format's framing and copies the payload into memory at
 * dumpOffset, and progress and the final Result reach Config.listener through the AsyncTask
 * UI-thread callbacks.
 */
package com.galrelin.common.bluebuddy.communication.divecomputer;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.galrelin.common.bluebuddy.DeviceInfo;
import com.galrelin.common.bluebuddy.communication.DeviceCallbacks;

/**
 * Config, Result and Progress are inner, non-static classes, so they can only be created through
 * an instance of this class; createConfig exists for that reason.
 */
public class MemoryDumpTask extends AsyncTask<MemoryDumpTask.Config, MemoryDumpTask.Progress, MemoryDumpTask.Result>
{
    //------------- Defs and TypeDefs -----------------
    private static final String TAG = "DcMemoryDumpTask";

    /**
     * The numbers are ordered so that waitForState can wait for a state "at least" this far along.
     * RETRY and CANCEL sit above COMPLETE, so either one also ends any wait. INITIAL sits below
     * REQUESTED so that dataListener can recognise the wake-up phase.
     */
    private static final int STATE_INITIAL = -1;
    private static final int STATE_REQUESTED = 0;
    private static final int STATE_RECEIVING = 1;
    private static final int STATE_COMPLETE = 2;
    /**
     * No state uses the value 3. The loops test for ">= STATE_RETRY" or equality, so the gap
     * changes nothing.
     */
    private static final int STATE_RETRY = 4;
    private static final int STATE_CANCEL = 5;

    //------------- Inner Classes ---------------------
    public enum DumpFormat
    {	Unknown,
        /**
         * Selects the request layout in buildRequest, the reply checks in parsePacket, the page
         * size and the wake-up sequence. Unknown has no case in any of these switches, so
         * buildRequest returns null for it.
         */
        SuuntoModern,
        SuuntoOld,
        OceanicOcx,
        OceanicAtmosAI,
        OceanicVeo250,
        MaresOld,
        MaresPuck2 }

    /**
     * Called from the AsyncTask callbacks that run after doInBackground and from publishProgress,
     * not from the background loops directly.
     */
    public interface Listener
    {	void onProgress(Progress p);
        void onResult(Result r); }

    /**
     * Stores a three-line version string. deviceInfo stays null if no version reply has arrived by
     * the time the Result is built, so Result.deviceInfo can be null.
     */
    private DeviceCallbacks.DeviceInfoListener deviceInfoListener = new DeviceCallbacks.DeviceInfoListener()
    {
        @Override
        public void onDeviceInfo(DeviceInfo.VersionInfo vi)
        {
            Log.d(TAG, "Device Info received.");
            deviceInfo  = String.format("HW: %s\r\nFW: %s\r\nSW: %s", vi.hardware, vi.firmware, vi.software);
            Log.d(TAG, "Version code is:");
            Log.d(TAG, deviceInfo);
        }
    };

    /**
     * Moves the shared state that dumpLinear and dumpPaged poll. It is registered in
     * doInBackground, and it fills packet from length and notification callbacks until the packet
     * is full, then asks parsePacket to store it.
     */
    private DeviceLink.PacketListener dataListener = new DeviceLink.PacketListener()
    {
        // Posted after an overflow instead of setting RETRY at once. Each further overflowing
        // notification removes it and posts it again, so RETRY is only set 500 ms after the last
        // chunk of the over-long reply.
        private Runnable retry = new Runnable()
        {
            @Override
            public void run()
            {
                setState(STATE_RETRY);
            }
        };

        @Override
        public void onNumberOfBytes(int numBytes, int errorFlag, byte[] buff)
        {
            Log.d(TAG, "  Received Number Of Bytes packet (L=" + numBytes + ")");

            // Packets arriving during device wake-up are handled by the wake-up listener
            if (getState() == STATE_INITIAL) { return; }

            // Any nonzero error flag discards this reply and asks the loop to send the request
            // again.
            if (errorFlag != 0)
            {
                Log.w(TAG, "    Error flag set (E:" + errorFlag + ")");

                // Error code 5 additionally reactivates the link before the retry.
                if (errorFlag == 5)
                {
                    DeviceLink.getInstance().activateLink();
                }

                setState(STATE_RETRY);
                return;
            }

            // A negative length cannot size a buffer, so the request is retried instead.
            if (numBytes < 0)
            {
                Log.w(TAG, "    Invalid buffer length (L=" + numBytes + ")");
                setState(STATE_RETRY);
                return;
            }

            // A fresh receive buffer of the announced length. packetPos counts how much of it the
            // notifications have filled so far.
            packet = new byte[numBytes];
            packetPos = 0;

            // A short reply carried inside the length packet goes through the same path as a
            // notification. It can therefore fill the packet at once and set COMPLETE without any
            // RECEIVING step, which dumpLinear logs as a short buffer.
            if (buff != null)
            {
                Log.d(TAG, "    NOB packet contained shortdata buffer");
                onNotification(0, buff);
            }
            else if (numBytes > 0)
            {
                // With auto-notify the data arrives unasked and the state stays REQUESTED until
                // the notifications complete it. Otherwise RECEIVING tells dumpLinear to fetch the
                // data with requestBufferNotify.
                if (!DeviceLink.getInstance().isAutoNotify()) {  setState(STATE_RECEIVING); }
            }
            else
            {
                Log.w(TAG, "    Unexpected buffer length 0 - re-requesting number of bytes after a short delay.");
                // A zero length sleeps 250 ms on the caller's thread before signalling RETRY,
                // which delays the re-request by the same amount.
                try { Thread.sleep(250); }
                catch (InterruptedException ex) { ex.printStackTrace(); }
                setState(STATE_RETRY);
            }
        }

        @Override
        public void onNotification(int seqNum, byte[] buff)
        {
            Log.d(TAG, "\tReceived Notification");

            if (buff == null)
            {
                Log.w(TAG, "    Notification packet contained no data");
                return;
            }
            if (packet == null)
            {
                Log.w(TAG, "    Received unexpected data (recv buffer is null)");
                return;
            }

            int num = buff.length;
            // Example: with a 20-byte packet already filled to 16, an 8-byte chunk would reach 24,
            // so the flag is set. The flag stays set until the request loop clears it before its
            // next request, so every later chunk of this reply is dropped as well.
            if (packetPos + num > packet.length)
            {
                Log.w(TAG, "\t\tRecieved less data than expected.  Did Jordan set the wr delay too low?");
                bufferOverflow = true;
            }

            if (bufferOverflow)
            {
                handler.removeCallbacks(retry);
                handler.postDelayed(retry, 500);
            }
            else
            {
                System.arraycopy(buff, 0, packet, packetPos, num);
                packetPos += num;

                // Only an exact fill triggers parsing. For example, a 20-byte packet arriving in
                // chunks of 8, 8 and 4 is parsed after the third chunk.
                if (packetPos == packet.length)
                {
                    Log.d(TAG, "\t\tFinal notification packet for this data set");

                    // parsePacket returns 0 both when the reply fails its format checks and when
                    // memory has no room left.
                    int copied = parsePacket();
                    if (copied == 0)
                    {
                        Log.w(TAG, "      Failed to parse packet - retrying.");
                        setState(STATE_RETRY);
                    }
                    else
                    {
                        // dumpOffset advances by the bytes actually stored, not by stepSize, so
                        // memory fills in the order replies are accepted.
                        dumpOffset += copied;
                        setState(STATE_COMPLETE);
                    }
                }
            }
        }

        @Override
        public void onInterfaceState(boolean isConnected)
        {
            Log.d(TAG, "\tInterface state changed.  Active=" + isConnected);
            // A lost link cancels the AsyncTask. The next waitForState poll sees isCancelled, sets
            // CANCEL and ends the loop's wait.
            if (!isConnected) { cancel(true); }
        }
    };

    //------------- Members ---------------------------
    private Handler handler = new Handler();

    private Config config;
    /**
     * Counts every re-request over the whole dump. It is copied into the success Result and into
     * the canceled Result.
     */
    private int errorCount;
    private int state;
    /**
     * Together with lastAddress, counts how many times in a row the same address or page has been
     * requested, for the breakout check in both loops.
     */
    private int sameAddressCount;
    private int lastAddress;
    /**
     * Sized to endAddress - startAddress in doInBackground. dumpOffset is the next free index, and
     * parsePacket clips every copy to the space left.
     */
    private byte[] memory;
    private int dumpOffset;
    /**
     * Holds a byte address in dumpLinear and a page index in dumpPaged.
     */
    private int currentAddress;
    private byte[] packet;
    private int packetPos;
    private String deviceInfo;
    /**
     * Only dataListener sets this flag, and only the request loops clear it.
     */
    private boolean bufferOverflow;

    //------------- Constructor & Initalization -------
    public MemoryDumpTask() { }

    //------------- Private Methods -------------------
    private void waitForState(int until)
    {
        // Polls every millisecond until the state reaches at least until. It returns only on such
        // a state change or on cancellation, in which case it sets CANCEL and stops waiting. An
        // interrupt is only printed, and polling continues.
        while (getState() < until)
        {
            try
            {
                Thread.sleep(1);
                if (isCancelled())
                {
                    Log.d(TAG, "  Operation canceled by user");
                    setState(STATE_CANCEL);
                    break;
                }
            }
            catch (InterruptedException ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Requests the range as sets of stepSize / pageSize pages through requestPagedDump. Example
     * for a 16-byte-page format with start 0x20, end 0x105 and step 64: stepCount is 4, startPage
     * is 2, and endPage is 16 + 1 = 17 because 0x105 % 16 = 5 rounds up. Requests then go to pages
     * 2, 6, 10 and 14 for 4, 4, 4 and 3 pages. Returns null on success so that doInBackground
     * builds the data Result, or returns a failure Result.
     */
    private Result dumpPaged()
    {
        Log.d(TAG, "Beggining paged dump message loop");

        int pageSize = getPageSize();
        int stepCount = config.stepSize / pageSize;
        int startPage = config.startAddress / pageSize;
        int endPage = config.endAddress / pageSize + (config.endAddress % pageSize > 0 ? 1 : 0);

        errorCount = 0;
        sameAddressCount = 0;
        // One below the first page, so the first request never counts as a repeat.
        lastAddress = startPage - 1;

        for (int i = startPage; i < endPage; i += stepCount)
        {
            if (isCancelled()) { return new Result("Canceled by user"); }

            // As in dumpLinear, one overflow must not discard the replies that follow it.
            bufferOverflow = false;
            currentAddress = i;

            /* Normal Packet Breakout */
            if (currentAddress == lastAddress)
            {
                // The count is compared before it grows. The first request resets it to 0, eleven
                // re-requests of the same page are sent, and on the twelfth the old value 11
                // exceeds 10, so the dump aborts and logs a count of 12.
                if (sameAddressCount++ > 10)
                {
                    Log.e(TAG, String.format("Same Packet Breakout triggered: address \"0x%04X\" was requested %d times in a row, aborting", currentAddress, sameAddressCount));
                    return new Result(String.format("Requested address \"0x%04X\" too many times, aborting", currentAddress));
                }
            }
            else { sameAddressCount = 0; }

            lastAddress = currentAddress;

            Log.d(TAG, String.format("Dumping at next page \"0x%04X\"", currentAddress));

            // Resets the state left over from the previous reply, which ended at COMPLETE or
            // RETRY. Without this, both waits below would return at once.
            setState(STATE_REQUESTED);

            // The last set can be shorter; in the example above it is 17 - 14 = 3 pages.
            int numPages = Math.min(stepCount, endPage - i);

            Log.d(TAG, String.format("  Sending message: Paged dump at 0x%04X", currentAddress));
            Log.d(TAG, String.format("    * %d bytes per page", pageSize));
            Log.d(TAG, String.format("    * %d pages", numPages));
            Log.d(TAG, String.format("    spot check: %d <= %d", numPages * pageSize, config.stepSize));

            DeviceLink.getInstance().requestPagedDump(pageSize, i, numPages);
            Log.d(TAG, "Waiting for response");
            waitForState(STATE_RECEIVING);
            Log.d(TAG, "Received Response");

            // After the first wait, RETRY or CANCEL means the reply failed. Stepping i back lets
            // the loop increment request the same page set again, and the same-address breakout
            // limits how often that happens.
            if (getState() >= STATE_RETRY)
            {
                i -= stepCount;
                Log.d(TAG, "  Error occured during response, re-requesting paged set");
                errorCount++;
            }
            else
            {
                Log.d(TAG, "  Waiting for full buffer");
                waitForState(STATE_COMPLETE);
                // A retry or cancel after RECEIVING also ends this wait: request the page set again.
                if (getState() >= STATE_RETRY) { i -= stepCount; errorCount++; continue; }
                Log.d(TAG, "Full buffer has been received");
                Log.d(TAG, "  Publishing progress to GUI");
                // The fraction is measured in pages. For pages 2 to 17 at page 10 it is (10 - 2) /
                // (17 - 2), about 0.53. It is published only after a set completes, so it stays
                // below 1.
                publishProgress(new Progress(startPage, endPage, i));
            }
        }

        // null signals success to doInBackground, which then builds the data Result itself.
        return null;
    }

    private byte[] buildRequest(int address)
    {
        // Stays null for any format without a case, such as Unknown.
        byte[] request = null;
        switch (config.format)
        {
            /*!
             * Request: 05 00 03 AH AL 78 CS
             * CS is the XOR of all preceding bytes
             */
            case SuuntoModern:
                // The checksum byte starts at 0 and the loop stops before it, so it ends up as the
                // XOR of bytes 0 to 5. Example for address 0x1234: 05 00 03 12 34 78 gives 0x58.
                request = new byte[] { 5, 0, 3, (byte) ((address >> 8) & 0xFF), (byte)(address & 0xFF), 120, 0 };
                for (int i = 0; i < request.length - 1; i++)
                {
                    request[6] = (byte)(request[6] ^ request[i]);
                }
                break;

            /*!
             * Request: 05 AH AL 20 CS
             * CS is the XOR of all preceding bytes
             */
            case SuuntoOld:
                // Example for address 0x1234: 05 12 34 20 XOR to 0x03, so the request is 05 12 34
                // 20 03.
                request = new byte[] { 5, (byte)((address >> 8) & 0xFF), (byte)(address & 0xFF), 0x20, 0 };
                for (int i = 0; i < request.length - 1; i++)
                {
                    request[4] = (byte)(request[4] ^ request[i]);
                }

                break;

            /*!
             * Request: B1 BH BL 00
             */
            case OceanicOcx:
            {
                // Example: address 0x1230 gives block 0x123, sent as B1 01 23 00. The low four
                // address bits are dropped, so addresses should be multiples of 16.
                int blockNumber = address >> 4; //divide by 16 to get block number
                Log.d(TAG, String.format(" Oceanic Ocx:  Block = %04x", blockNumber));
                request = new byte[] { (byte)0xb1, (byte)((blockNumber >> 8) & 0xFF), (byte)(blockNumber & 0xFF), 0 };
                break;
            }

            /*!
             * Request: 34 BH BL
             */
            case OceanicAtmosAI:
            {
                // Same block mapping as OceanicOcx: address 0x1230 becomes 34 01 23.
                int blockNumber = address >> 4; //divide by 16 to get block number
                Log.d(TAG, String.format(" Oceanic AtmosAI:  Block = %04x", blockNumber));
                request = new byte[] { (byte)0x34, (byte)((blockNumber >> 8) & 0xFF), (byte)(blockNumber & 0xFF) };
                break;
            }

            /*!
             * Request: 20 BL BH EL EH
             * Start and end block, low byte first
             */
            case OceanicVeo250:
            {
                int blockNumber = address >> 4; //divide by 16 to get block number
                // The end block is inclusive. Example: address 0x400 with step 64 gives blocks
                // 0x40 to 0x43 and the request 20 40 00 43 00.
                int endBlock = blockNumber + config.stepSize / getPageSize() - 1;
                Log.d(TAG, String.format(" Oceanic Veo250:  Block = %04x Step = %04x", blockNumber, config.stepSize));
                request = new byte[] { (byte)0x20, (byte)((blockNumber) & 0xFF), (byte)(blockNumber >> 8), (byte)((endBlock) & 0xFF), (byte)((endBlock) >> 8) };
                break;
            }

            /*!
             * Request: < 5 1 A2 A3 A0 A1 2 0 C0 C1 >
             * Address and checksum are sent as ASCII hex
             */
            case MaresOld:
            {
                Log.d(TAG, String.format(" Mares:  Addr = %04x", address));
                // Positions 3 to 6 and 9 to 10 are zero placeholders that the lines below fill
                // with ASCII hex digits.
                request = new byte[] { (byte)'<', (byte)'5', (byte)'1', 0, 0, 0, 0, (byte)'2', (byte)'0', 0, 0, (byte)'>' };

                // The low digit pair goes first. Address 0x1234 formats as "1234", so "34" is
                // placed at positions 3 to 4 and "12" at 5 to 6.
                String hex = String.format("%04X", address);
                request[5] = (byte)hex.charAt(0);
                request[6] = (byte)hex.charAt(1);
                request[3] = (byte)hex.charAt(2);
                request[4] = (byte)hex.charAt(3);

                // The checksum adds bytes 1 to 8 modulo 256 and is sent as two uppercase hex
                // characters. For address 0x1234 the characters 5 1 3 4 1 2 2 0 sum to 0x192,
                // which leaves 0x92, so the whole frame reads <5134122092>.
                byte sum = 0;
                for (int i = 1; i < 9; i++) { sum += request[i]; sum &= 0xFF; }
                hex = String.format("%02X", sum);
                request[9] = (byte)hex.charAt(0);
                request[10] = (byte)hex.charAt(1);
                break;
            }

            /*!
             * Request: E7 42, then address and length as 32-bit little endian values
             */
            case MaresPuck2:
            {
                // Address and stepSize are each sent low byte first. Example: address 0x1234 with
                // step 0x40 gives E7 42 34 12 00 00 40 00 00 00.
                request = new byte[] { (byte)0xe7, (byte)0x42, (byte)(address & 0xFF), (byte)((address >> 8) & 0xFF), (byte)((address >> 16) & 0xFF), (byte)((address >> 24) & 0xFF), (byte)(config.stepSize & 0xFF), (byte)((config.stepSize >> 8) & 0xFF), (byte)((config.stepSize >> 16) & 0xFF), (byte)((config.stepSize >> 24) & 0xFF) };
                break;
            }
        }

        return request;
    }

    /**
     * Walks from startAddress up to, but not including, endAddress in steps of stepSize, sending
     * one format-specific request per step and waiting for dataListener to finish the reply. A
     * retry steps i back so that the same address is sent again. Returns null once every step is
     * stored, or a Result carrying the failure message.
     */
    private Result dumpLinear()
    {
        errorCount = 0;
        sameAddressCount = 0;
        // One below the start address, so the first request never counts as a repeat.
        lastAddress = config.startAddress - 1;

        Log.d(TAG, "Beggining dump message loop");

        for (int i = config.startAddress; i < config.endAddress; i += config.stepSize)
        {
            if (isCancelled()) { return new Result("Canceled by user"); }

            // The listener only ever sets this flag, so it has to be cleared here, before the new
            // request goes out.
            bufferOverflow = false;
            currentAddress = i;

            /* Normal Packet Breakout */
            if (currentAddress == lastAddress)
            {
                // Same limit as in dumpPaged: the first request plus eleven re-requests of one
                // address, then the dump aborts.
                if (sameAddressCount++ > 10)
                {
                    Log.e(TAG, String.format("Same Packet Breakout triggered: address \"0x%04X\" was requested %d times in a row, aborting", currentAddress, sameAddressCount));
                    return new Result(String.format("Requested address \"0x%04X\" too many times, aborting", currentAddress));
                }
            }
            else { sameAddressCount = 0; }

            lastAddress = currentAddress;

            Log.d(TAG, String.format("Dumping at next address \"0x%04X\"", currentAddress));

            // Clears the COMPLETE or RETRY state left by the previous reply, so the waits below
            // really wait for this request.
            setState(STATE_REQUESTED);

            byte[] request = buildRequest(i);

            // Used only for the log line: two hex digits per byte, with a gap after every eight
            // bytes.
            String hex = "";
            int p = 0;
            for (byte b : request)
            {
                hex += String.format("%02x", b);
                if (++p == 8)
                {
                    hex += "  ";
                    p = 0;
                }
            }

            Log.d(TAG, String.format("  Sending message: Dump at 0x%04X (%s)", currentAddress, hex));
            DeviceLink.getInstance().sendRequest(request);

            Log.d(TAG, "Waiting for response");
            waitForState(STATE_RECEIVING);
            Log.d(TAG, "Received Response");

            // RECEIVING means the length is known but the data must still be fetched. COMPLETE
            // means a short reply arrived inside the length packet. RETRY or CANCEL fall through,
            // and the next wait returns at once.
            if (getState() == STATE_RECEIVING)
            {
                if (DeviceLink.getInstance().isAutoNotify()) { Log.d(TAG, "  Buffer too long - Waiting for additional notify (autonotify)"); }
                else
                {
                    Log.d(TAG, "  Buffer too long - Sending notify buffer request");
                    DeviceLink.getInstance().requestBufferNotify();
                }
            }
            else if (getState() == STATE_COMPLETE) { Log.d(TAG, "  Short buffer accepted - Skipping notify buffer step"); }

            waitForState(STATE_COMPLETE);

            // Only RETRY repeats the address. A CANCEL takes the else branch, and the isCancelled
            // check at the top of the next pass then ends the loop.
            if (getState() == STATE_RETRY)
            {
                i -= config.stepSize;
                Log.d(TAG, "  Error occured during response, re-requesting packet");
                errorCount++;
            }
            else
            {
                Log.d(TAG, "Full buffer has been received");

                // For SuuntoOld only, a 150 ms pause follows each good reply before the next
                // request is sent.
                if (config.format == DumpFormat.SuuntoOld)
                {
                    try
                    {
                        Log.d(TAG, "\tSleeping to avoid message spamming");
                        Thread.sleep(150);
                        Log.d(TAG, "Sleep completed");
                    }
                    catch (InterruptedException ex) { Log.w(TAG, ex); }
                }

                Log.d(TAG, "  Publishing progress to GUI");
                // The fraction is measured in bytes. For example, start 0, end 0x400 and i = 0x100
                // give 0.25.
                publishProgress(new Progress(config.startAddress, config.endAddress, i));
            }
        }
        return null;
    }

    private void setState(int value)
    {
        // The handler object doubles as the lock shared with getState, so writes from the listener
        // and polls from the loops see one consistent value.
        synchronized (handler)
        {
            state = value;
        }
    }

    private int parsePacket()
    {
        // Returns the number of bytes stored into memory at dumpOffset. Each rejected reply
        // returns 0, which the listener treats as a retry.
        int copied = 0;

        // Zero-length packets stop here, which is why the format checks below can read packet[0]
        // safely.
        if (packet.length == 0) { Log.w(TAG, String.format("Empty packet cannot be processed")); }
        else
        {
            Log.d(TAG, String.format("Packet Size: %d bytes", packet.length));
            // Dumps the whole packet to the log in the same eight-byte groups used for requests.
            String hex = "";
            int p = 0;
            for (byte b : packet)
            {
                hex += String.format("%02x", b);
                if (++p == 8)
                {
                    hex += "  ";
                    p = 0;
                }
            }

            Log.d(TAG, "Packet Contents:");
            Log.d(TAG, hex);

            // Paged replies are copied whole, with no framing or checksum check.
            if (config.paged)
            {
                Log.d(TAG, "\tProcessing packet as paged memory dump");

                // The copy is clipped to the room left in memory. Example: memory of 100 bytes
                // with dumpOffset 96 and a 16-byte packet stores 4 bytes.
                copied = Math.min(packet.length, memory.length - dumpOffset);
                System.arraycopy(packet, 0, memory, dumpOffset, copied);
            }
            else
            {
                Log.d(TAG, "\tProcessing packet as type " + config.format.toString());

                byte cksum;
                switch (config.format)
                {
                    case SuuntoModern:
                    case SuuntoOld:
                        // The minimum frame is the header plus a checksum byte: 7 bytes for the
                        // modern format and 5 for the old one.
                        int suuntoLength = (config.format == DumpFormat.SuuntoModern) ? 7 : 5;
                        if (packet.length < suuntoLength)
                        {
                            Log.w(TAG, "Suunto Protocol: Invalid packet length - too short");
                            Log.w(TAG, String.format("  Length: %d", packet.length));
                            return copied;
                        }

                        // The XOR of every byte before the last must equal the last byte, matching
                        // how buildRequest computes its checksums.
                        cksum = 0;
                        for (int i = 0; i < packet.length - 1; i++)
                        {
                            cksum ^= packet[i];
                        }

                        if (cksum != packet[packet.length - 1])
                        {
                            Log.w(TAG, "Suunto Protocol: Checksum does not match");
                            Log.w(TAG, String.format("  Computed: %02x", cksum));
                            Log.w(TAG, String.format("  Actual:   %02x", packet[packet.length - 1]));
                            return copied;
                        }

                        break;

                    case OceanicOcx:
                    case OceanicAtmosAI:
                        // The frame needs at least the ACK byte and the checksum byte.
                        if (packet.length < 2)
                        {
                            Log.w(TAG, "Oceanic Protocol: Invalid packet length - too short");
                            Log.w(TAG, String.format("  Length: %d", packet.length));
                            return copied;
                        }

                        if (packet[0] != 0x5A)
                        {
                            Log.w(TAG, "Oceanic Protocol: First byte was not ACK (5A)");
                            Log.w(TAG, String.format("  Actual:   %02x", packet[0]));
                            return copied;
                        }

                        // Sums the bytes between the ACK and the checksum, modulo 256; the ACK
                        // itself is left out.
                        cksum = 0;
                        for (int i = 1; i < packet.length - 1; i++)
                        {
                            cksum = (byte)((cksum + packet[i]) & 0xFF);
                        }

                        if (cksum != packet[packet.length - 1])
                        {
                            Log.w(TAG, "Oceanic Protocol: Checksum does not match");
                            Log.w(TAG, String.format("  Computed: %02x", cksum));
                            Log.w(TAG, String.format("  Actual:   %02x", packet[packet.length - 1]));
                            return copied;
                        }
                        break;

                    case OceanicVeo250:
                        // There is no length check before packet[0] here because empty packets
                        // were already rejected above.
                        if (packet[0] != 0x5A)
                        {
                            Log.w(TAG, "Oceanic Protocol: First byte was not ACK (5A)");
                            Log.w(TAG, String.format("  Actual:   %02x", packet[0]));
                            return copied;
                        }

                        // Each page is followed by its own checksum byte
                        int xfrsize = getPageSize() + 1;
                        // Example: a step of 64 is 4 pages, so the reply must hold at least 1 + 4
                        // * 17 = 69 bytes.
                        if (packet.length < 1 + (config.stepSize / getPageSize()) * xfrsize)
                        {
                            Log.w(TAG, "Oceanic Protocol: Invalid packet length - fewer bytes than requested");
                            Log.w(TAG, String.format("  Length: %d", packet.length));
                            return copied;
                        }

                        // For a 69-byte reply this gives 68 / 17 = 4 transfers. Transfer i has its
                        // data at i * 17 + 1 and its checksum at i * 17 + 17.
                        int xfrcount = (packet.length - 1) / xfrsize;
                        for (int i = 0; i < xfrcount; i++)
                        {
                            cksum = 0;
                            for (int j = 0; j < 16; j++) { cksum = (byte)((cksum + packet[i * xfrsize + 1 + j]) & 0xFF); }
                            if (cksum != packet[i * xfrsize + 1 + getPageSize()])
                            {
                                Log.w(TAG, "Oceanic Protocol: Checksum does not match");
                                Log.w(TAG, String.format("  Computed: %02x", cksum));
                                Log.w(TAG, String.format("  Actual:   %02x", packet[i * xfrsize + 1 + getPageSize()]));
                                return copied;
                            }
                        }
                        break;

                    case MaresOld:
                        // The frame needs at least '<', the two checksum characters and '>'.
                        if (packet.length < 4)
                        {
                            Log.w(TAG, "Mares Protocol: Invalid packet length - too short");
                            Log.w(TAG, String.format("  Length: %d", packet.length));
                            return copied;
                        }

                        if ((packet[0] != '<') || (packet[packet.length - 1] != '>'))
                        {
                            Log.w(TAG, "Mares Protocol: Open or Close character was not present");
                            Log.w(TAG, String.format("  Actual:   %02x, %02x", packet[0], packet[packet.length - 1]));
                            return copied;
                        }

                        // Sums every byte between '<' and the two checksum characters, then
                        // compares the result as uppercase hex text. Example: "<0102C3>" sums 0x30
                        // + 0x31 + 0x30 + 0x32 = 0xC3, which matches "C3".
                        byte sum = 0;
                        for (int i = 1; i < packet.length - 3; i++)
                        {
                            sum = (byte)((sum + packet[i]) & 0xFF);
                        }

                        String hex2 = String.format("%02X", sum);
                        if ((hex2.charAt(0) != packet[packet.length - 3]) || (hex2.charAt(1) != packet[packet.length - 2]))
                        {
                            Log.w(TAG, "Mares Protocol: Checksum does not match");
                            Log.w(TAG, String.format("  Computed: %02X", sum));
                            Log.w(TAG, String.format("  Actual:   %c%c", packet[packet.length - 3], packet[packet.length - 2]));
                            return copied;
                        }
                        break;

                    case MaresPuck2:
                        // The reply must hold at least three bytes beyond the requested data; for
                        // example, a step of 64 needs at least 67 bytes.
                        if (packet.length < 3 + config.stepSize)
                        {
                            Log.w(TAG, "Mares Protocol: Invalid packet length - fewer bytes than requested");
                            Log.w(TAG, String.format("  Length: %d", packet.length));
                            return copied;
                        }

                        // Both the first and the last byte must be EA.
                        if ((packet[0] != (byte)0xEA) || (packet[packet.length - 1] != (byte)0xEA))
                        {
                            Log.w(TAG, "Mares Protocol: Open or Close character was not present");
                            Log.w(TAG, String.format("  Actual:   %02x, %02x", packet[0], packet[packet.length - 1]));
                            return copied;
                        }
                        break;

                    default:
                        break;
                }

                // Reached only when the checks above passed. This switch strips each format's
                // framing and clips the copy to the space left in memory.
                switch (config.format)
                {
                    case SuuntoModern:
                        // Skips the 6-byte header and the trailing checksum. For example, a
                        // 71-byte reply stores 64 bytes.
                        copied = Math.min(packet.length - 7, memory.length - dumpOffset);
                        System.arraycopy(packet, 6, memory, dumpOffset, copied);
                        break;

                    case SuuntoOld:
                        // Skips the 4-byte header and the trailing checksum.
                        copied = Math.min(packet.length - 5, memory.length - dumpOffset);
                        System.arraycopy(packet, 4, memory, dumpOffset, copied);
                        break;

                    case OceanicOcx:
                        // Drops the leading ACK and the trailing checksum. For example, an 18-byte
                        // reply stores 16 bytes.
                        copied = Math.min(packet.length - 2, memory.length - dumpOffset);
                        System.arraycopy(packet, 1, memory, dumpOffset, copied);
                        break;

                    case OceanicAtmosAI:
                        copied = Math.min(packet.length - 2, memory.length - dumpOffset);
                        System.arraycopy(packet, 1, memory, dumpOffset, copied);
                        break;

                    case OceanicVeo250:
                        int xfs = getPageSize();
                        int xfrcount = config.stepSize / xfs;
                        int copy = 0;
                        // The data length is the reply length minus the ACK and one checksum byte
                        // per page, for example 69 - 1 - 4 = 64. The loop copies 16-byte runs
                        // while skipping each checksum, and the min() shortens the final runs if
                        // memory fills up first.
                        copied = Math.min(packet.length - 1 - xfrcount, memory.length - dumpOffset);
                        for (int i = 0; i < xfrcount; i++)
                        {
                            int count = Math.min(xfs, copied - copy);
                            System.arraycopy(packet, i * (xfs + 1) + 1, memory, dumpOffset + copy, count);
                            copy += count;
                        }
                        break;

                    case MaresOld:
                        // Payload is ASCII hex between the header and the checksum
                        int count = (packet.length - 4) / 2;
                        String text = new String(packet);
                        byte[] decoded = new byte[count];
                        int i = 0;
                        // Decodes character pairs starting right after '<'. With "<0102C3>" the
                        // count is (8 - 4) / 2 = 2, and the pairs "01" and "02" become the bytes
                        // 01 02.
                        for (int j = 1; (i < count) && (j + 1 < text.length()); j += 2)
                        {
                            char c1 = text.charAt(j);
                            char c2 = text.charAt(j + 1);
                            decoded[i++] = (byte)(Integer.parseInt(String.format("%c%c", c1, c2), 16) & 0xFF);
                        }

                        copied = Math.min(count, memory.length - dumpOffset);
                        System.arraycopy(decoded, 0, memory, dumpOffset, copied);
                        break;

                    case MaresPuck2:
                        // Skips the first two bytes and the closing EA.
                        copied = Math.min(packet.length - 3, memory.length - dumpOffset);
                        System.arraycopy(packet, 2, memory, dumpOffset, copied);
                        break;

                    default:
                        break;
                }
            }
        }

        return copied;
    }

    private boolean wakeUpDevice()
    {
        // Formats without a case need no wake-up and return true. For the others, a temporary
        // listener records the device's reply while this thread resends the wake-up command and
        // sleeps between checks. dataListener ignores these packets because the state is INITIAL.
        switch (config.format)
        {
            case OceanicOcx:
            case OceanicAtmosAI:
            case OceanicVeo250:
            {
                // This array is shared by the temporary listener and the polling loop below, and
                // both access it under synchronized (reply).
                final int[] reply = new int[] { 0, 0 };
                // num carries the length from the length packet over to the following
                // notification, which publishes it together with the first data byte.
                DeviceLink.PacketListener listener = new DeviceLink.PacketListener()
                {
                    int num;

                    @Override
                    public void onNumberOfBytes(int length, int flag, byte[] buff)
                    {
                        Log.d(TAG, "    Recvd OCx Wake Up message");
                        Log.d(TAG, "      Num = " + length);
                        Log.d(TAG, "      Err = " + flag);
                        num = length;
                        if (buff != null) { onNotification(0, buff); }
                    }

                    @Override
                    public void onNotification(int seqNum, byte[] buff)
                    {
                        synchronized (reply)
                        {
                            reply[0] = num;
                            if ((buff != null) && (buff.length > 0))
                            {
                                Log.d(TAG, String.format("      ACK = %02x", buff[0]));
                                reply[1] = buff[0];
                            }
                            else
                            {
                                reply[1] = 0;
                                Log.d(TAG, "      ACK = N/A");
                            }
                        }
                    }

                    @Override
                    public void onInterfaceState(boolean isConnected) { }
                };

                DeviceLink.getInstance().addListener(listener);
                int retry = 3;
                int lastNum = 0;
                int lastAck = 0;
                do
                {
                    synchronized (reply)
                    {
                        // The reply starts at {0, 0}, so the first pass always sends. A reported
                        // length of -1 suppresses resending without using a retry. After three
                        // sends, the fourth mismatching pass gives up.
                        lastNum = reply[0];
                        lastAck = reply[1];

                        // Resend the wake-up command until the expected reply arrives
                        if ((lastNum != -1) && ((lastNum != 0x12) || (lastAck != 0x5A)))
                        {
                            if (retry-- > 0)
                            {
                                Log.d(TAG, "    Sending OCx Wake Up message");
                                if (config.format == DumpFormat.OceanicOcx) { DeviceLink.getInstance().sendRequest(new byte[] { (byte)0x84, 0 }); }
                                else if (config.format == DumpFormat.OceanicAtmosAI) { DeviceLink.getInstance().sendRequest(new byte[] { (byte)0x88, 0 }); }
                                else if (config.format == DumpFormat.OceanicVeo250) { DeviceLink.getInstance().sendRequest(new byte[] { (byte)0x90, 0 }); }
                            }
                            else
                            {
                                Log.d(TAG, "    OCx Wake Up failed - aborting");
                                DeviceLink.getInstance().removeListener(listener);
                                return false;
                            }
                        }
                    }

                    // Waits linkDelay + 5000 ms before reading the reply again. A silent device
                    // therefore costs three such sleeps before the fourth pass gives up.
                    try { Thread.sleep(config.linkDelay + 5000); }
                    catch (InterruptedException ex) { ex.printStackTrace(); }
                }
                // Polling continues while the reported length is below the format's minimum (0x12
                // for Ocx, 0x0A for the other two) and the ACK is not 5A. Either a long enough
                // length or a 5A ACK ends the loop as accepted.
                while ((((config.format == DumpFormat.OceanicOcx) && (lastNum < 0x12)) ||
                        ((config.format == DumpFormat.OceanicAtmosAI) && (lastNum < 0x0A)) ||
                        ((config.format == DumpFormat.OceanicVeo250) && (lastNum < 0x0A))) &&
                        (lastAck != 0x5A));

                Log.d(TAG, "    OCx wakeup accepted");
                DeviceLink.getInstance().removeListener(listener);
                break;
            }

            case MaresPuck2:
            {
                // Holds the length, the first reply byte and the last reply byte.
                final int[] reply = new int[] { 0, 0, 0 };
                DeviceLink.PacketListener listener = new DeviceLink.PacketListener()
                {
                    int num;

                    @Override
                    public void onNumberOfBytes(int length, int flag, byte[] buff)
                    {
                        Log.d(TAG, "    Recvd Puck2 Wake Up message");
                        Log.d(TAG, "      Num = " + length);
                        Log.d(TAG, "      Err = " + flag);
                        num = length;
                        if (buff != null) { onNotification(0, buff); }
                    }

                    @Override
                    public void onNotification(int seqNum, byte[] buff)
                    {
                        synchronized (reply)
                        {
                            reply[0] = num;
                            if ((buff != null) && (buff.length > 0))
                            {
                                Log.d(TAG, String.format("      ACK = %02x", buff[0]));
                                Log.d(TAG, String.format("      LACK = %02x", buff[buff.length - 1]));
                                reply[1] = buff[0];
                                reply[2] = buff[buff.length - 1];
                            }
                            else
                            {
                                reply[1] = 0;
                                reply[2] = 0;
                                Log.d(TAG, "      ACK = N/A");
                                Log.d(TAG, "      LACK = N/A");
                            }
                        }
                    }

                    @Override
                    public void onInterfaceState(boolean isConnected) {}
                };

                DeviceLink.getInstance().addListener(listener);

                int retry = 3;
                int lastNum = 0;
                int lastAck = 0;
                do
                {
                    synchronized (reply)
                    {
                        lastNum = reply[0];

                        // The ACK counts only when the first and last bytes agree; otherwise it is
                        // treated as 0.
                        if (reply[1] == reply[2]) { lastAck = reply[1]; }
                        else { lastAck = 0; }

                        // Resend the wake-up command until the expected reply arrives
                        if ((lastNum != -1) && ((lastNum != 0x8F) || (lastAck != (byte)0xEA)))
                        {
                            // Three sends are allowed, and the fourth mismatching pass fails the
                            // wake-up.
                            if (retry-- > 0)
                            {
                                Log.d(TAG, "    Sending Puck2 Wake Up message");
                                DeviceLink.getInstance().sendRequest(new byte[] { (byte)0xC2, (byte)0x67 });
                            }
                            else
                            {
                                Log.d(TAG, "    Puck2 Wake Up failed - aborting");
                                DeviceLink.getInstance().removeListener(listener);
                                return false;
                            }
                        }
                    }

                    // Same pause as the Oceanic branch. The loop ends once either the length is
                    // 0x8F or both end bytes are EA.
                    try { Thread.sleep(config.linkDelay + 5000); }
                    catch (InterruptedException ex) { ex.printStackTrace(); }
                }
                while ((lastNum != 0x8F) && (lastAck != (byte)0xEA));

                Log.d(TAG, "    Puck2 wakeup accepted");
                DeviceLink.getInstance().removeListener(listener);
                break;
            }

            default:
                break;
        }

        return true;
    }

    private void finish()
    {
    }

    private int getPageSize()
    {
        // 16 bytes for the three Oceanic formats and 1 for every other format, so paged counts for
        // the others are plain byte counts.
        int pageSize = 1;
        switch (config.format)
        {
            case OceanicOcx:
            case OceanicAtmosAI:
            case OceanicVeo250:
                pageSize = 16;
                break;
            default:
                break;
        }
        return pageSize;
    }

    private int getState()
    {
        // Reads under the same lock that setState uses.
        synchronized (handler)
        {
            return state;
        }
    }

    //------------- Public Methods --------------------
    public Config createConfig() { return new Config(); }

    //------------- Overrides & Event Methods ---------
    @Override
    protected Result doInBackground(Config... params)
    {
        // AsyncTask passes on the arguments given to execute, and exactly one Config is required.
        if (params == null || params.length != 1) { return new Result("Invalid arguments"); }

        config = params[0];

        // A count of zero passes the check, gives an empty buffer and makes both loops skip
        // straight to success.
        int byteCount = config.endAddress - config.startAddress;
        if (byteCount < 0) { return new Result("End address < Start address"); }

        memory = new byte[byteCount];
        dumpOffset = 0;

        Log.d(TAG, "Starting MemDump Task");
        Log.d(TAG, "  Start:   " + config.startAddress);
        Log.d(TAG, "  End:     " + config.endAddress);
        Log.d(TAG, "  Step:    " + config.stepSize);
        Log.d(TAG, "  Format:  " + config.format);
        Log.d(TAG, "  Link AD: " + config.linkDelay);
        Log.d(TAG, "  Paging:  " + config.paged);

        Log.d(TAG, "Registering listeners");

        // Registered before the requests below, so their replies reach these listeners.
        DeviceLink.getInstance().addListener(dataListener);
        DeviceLink.getInstance().addDeviceInfoListener(deviceInfoListener);

        Log.d(TAG, "Reqesting Firmware Version");
        DeviceLink.getInstance().requestFirmwareVersion();

        Log.d(TAG, "Activating DC Link");
        DeviceLink.getInstance().activateLink();

        Log.d(TAG, "Initializing DC");
        // INITIAL makes dataListener ignore packets until a loop sets REQUESTED.
        setState(STATE_INITIAL);
        if (!wakeUpDevice())
        {
            Log.d(TAG, "DC Initialization failed - aborting.");
            return new Result("Dive Computer initialization failed");
        }

        // Waits linkDelay ms after wake-up before the first dump request.
        try { Thread.sleep(config.linkDelay); }
        catch (InterruptedException ex) { ex.printStackTrace(); }

        Result result = config.paged ? dumpPaged() : dumpLinear();
        finish();

        // Only a successful run removes the listeners and closes the link here. A failure Result
        // is returned as it is, and deliverResult removes the listeners afterwards in both cases.
        if (result == null)
        {
            Log.d(TAG, "Removing Listeners");
            DeviceLink.getInstance().removeListener(dataListener);
            DeviceLink.getInstance().removeDeviceInfoListener(deviceInfoListener);

            // Waits one second before closing the link.
            try { Thread.sleep(1000); }
            catch (InterruptedException ex) { ex.printStackTrace(); }

            Log.d(TAG, "Closing DC Link");
            DeviceLink.getInstance().closeLink();

            // Hands over the whole memory array, including any tail that parsePacket never filled.
            result = new Result(memory, deviceInfo);
            result.errorCount = errorCount;
        }

        return result;
    }

    /**
     * Runs from onPostExecute on the UI thread. It gives the Result to the listener, then removes
     * both listeners, which after a successful run are already gone.
     */
    protected void deliverResult(Result result)
    {
        if ((config != null) && (config.listener != null)) { config.listener.onResult(result); }
        DeviceLink.getInstance().removeListener(dataListener);
        DeviceLink.getInstance().removeDeviceInfoListener(deviceInfoListener);
    }

    protected void deliverProgress(Progress... progress)
    {
        // Forwards only the first Progress; both loops publish one at a time.
        if ((progress != null) && (progress.length > 0) && ((config != null) && (config.listener != null))) { config.listener.onProgress(progress[0]); }
    }

    /**
     * After cancel, AsyncTask calls this instead of onPostExecute, so the listener receives a
     * canceled Result here and whatever doInBackground returned is not delivered.
     */
    @Override
    protected void onCancelled()
    {
        if ((config != null) && (config.listener != null))
        {
            Result result = new Result("Operation canceled");
            result.errorCount = errorCount;
            config.listener.onResult(result);
        }

        Log.d(TAG, "Operation cancelled immediately");
        DeviceLink.getInstance().removeListener(dataListener);
        DeviceLink.getInstance().removeDeviceInfoListener(deviceInfoListener);
    }

    @Override
    protected void onPostExecute(Result result) { deliverResult(result); }

    @Override
    protected void onProgressUpdate(Progress... progress) { deliverProgress(progress); }

    //------------- Continued Inner Classes -----------
    public class Config
    {
        /**
         * The start is inclusive and the end exclusive; their difference sets the size of memory.
         */
        public int startAddress;
        public int endAddress;
        /**
         * The number of bytes per request. Paged mode divides it by the page size to get pages per
         * request, and OceanicVeo250 and MaresPuck2 also write it into the request.
         */
        public int stepSize;
        /**
         * In milliseconds: slept once before dumping, and added to each 5000 ms wake-up pause.
         */
        public int linkDelay;
        /**
         * Chooses dumpPaged over dumpLinear and skips the per-format checks in parsePacket.
         */
        public boolean paged;
        public DumpFormat format;
        public Listener listener;
    }

    public class Result
    {
        /**
         * Stays false for every Result built with the message constructor.
         */
        public boolean success = false;
        public byte[] data = null;
        public String message;
        public String deviceInfo;
        public int errorCount;

        public Result(String message) { this.message = message; }
        /**
         * Used only for a completed dump; message is left null.
         */
        public Result(byte[] data, String deviceInfo)
        {
            this.success = true;
            this.data = data;
            this.message = null;
            this.deviceInfo = deviceInfo;
        }
    }

    public class Progress
    {
        /**
         * A byte address in linear mode and a page index in paged mode.
         */
        public int address;
        /**
         * The constructor always sets this to false.
         */
        public boolean complete;
        public float fraction;

        public Progress(int start, int end, int current)
        {
            this.address = current;
            // The share of the range covered by current; the loops pass start and end in the same
            // units as current.
            this.fraction = (float)(current - start) / (float)(end - start);
            this.complete = false;
        }
    }
}
