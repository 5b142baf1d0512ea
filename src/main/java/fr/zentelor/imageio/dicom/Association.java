/*
 * Runs one association as a thread whose run loop drives a numbered state machine: it reads PDUs
 * from the socket, negotiates presentation contexts, reassembles incoming messages and handles
 * release and abort. An accepted socket and a Server start it in state 2; a PeerAE and proposed
 * syntaxes start it in state 4, where the thread opens the connection itself. Caller threads use
 * sendMessage, receiveMessage, release and abort. These synchronize on the association, wait until
 * setState's notifyAll reports a usable state, and rethrow the first error the reader thread
 * stored. The nested Fragmenter cuts outgoing messages into P-DATA PDUs.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;

import javax.imageio.stream.ImageOutputStreamImpl;

final class Association extends Thread {
  /**
   * States of the association state machine; states 9 to 12 have no constant and appear as bare
   * literals in run and receiveMessage.
   */
  private static final int STA1 = 1;
  private static final int STA2 = 2;
  private static final int STA3 = 3;
  private static final int STA4 = 4;
  private static final int STA5 = 5;
  private static final int STA6 = 6;
  private static final int STA7 = 7;
  private static final int STA8 = 8;
  private static final int STA13 = 13;

  /**
   * Sends an abort with source 0 and reason 0, then arms the ARTIM read timeout so that state 13
   * stops waiting for the peer to close.
   */
  private void AA1() throws IOException {
    sendAbortPDU(true, 0);
    startARTIM();
  }

  /**
   * Clears the read timeout, then closes the socket.
   */
  private void AA2() throws IOException {
    stopARTIM();
    closeSock();
  }

  private void AA3() throws IOException {
    closeSock();
  }

  /**
   * Does nothing; it is used where only the move to state 1 matters.
   */
  private void AA4() { }

  /**
   * Clears the read timeout without closing the socket.
   */
  private void AA5() throws SocketException {
    stopARTIM();
  }

  /**
   * Sends an abort with source 2 and reason 2, without arming the timer, so state 13 goes on
   * waiting for the peer.
   */
  private void AA7() throws IOException {
    sendAbortPDU(false, 2);
  }

  /**
   * Same abort as AA7, but the timer is armed so that state 13 ends on a timeout if the peer never
   * closes.
   */
  private void AA8() throws IOException {
    sendAbortPDU(false, 2);
    startARTIM();
  }

  private final Server server;
  final boolean raw;
  /**
   * After construction this changes only through setState, so that waiting callers are woken.
   */
  private int state;
  private Socket sock;
  private InputStream sockIS;
  private OutputStream sockOS;
  private String callingAE;
  private String calledAE;
  private final InetAddress addr;
  private final int port;
  /**
   * Set by abort(); run and receivePDU check it after each read returns.
   */
  private boolean aborted = false;
  /**
   * Makes release() run only once; later calls return at once.
   */
  private boolean released = false;
  /**
   * Set only when a read times out, which can happen only while ARTIM is armed; run uses it to
   * tell a timeout from a closed connection.
   */
  private boolean expired = false;
  /**
   * Decides which state a release collision leads to: 9 for the requestor, 10 for the acceptor.
   */
  private final boolean requestor;


  /**
   * The associate request an acceptor received; its titles are echoed back in the accept.
   */
  PDU.AssociateRqAc associate_rq;
  private AbstractSyntax[] syntaxes;
  /**
   * Keyed by presentation context id as an Integer; syn_name_hash is keyed by the abstract syntax
   * UID.
   */
  final HashMap syn_id_hash = new HashMap();
  final HashMap syn_name_hash = new HashMap();
  final HashMap messages = new HashMap();
  /**
   * Used only by requestors and null on an acceptor, whose completed messages go to the server
   * instead.
   */
  private final LinkedList receivedMessages;
  private ReceivedMessage messageBeingReceived;
  /**
   * Size of outgoing PDU bodies; it starts at 64 KiB and clipMaxPDUSent can only lower it.
   */
  private int maxPDUSent = 0x10000;
  /**
   * Largest incoming PDU body accepted; it is also passed as the max length in the associate PDUs
   * this side sends.
   */
  private final int maxPDUReceived = 0x8000;
  /**
   * First error stored by the reader thread, kept until one caller rethrows it.
   */
  IOException pendingExc;

  /**
   * Acceptor side: wraps an already accepted socket and starts the thread in state 2, waiting for
   * the associate request.
   */
  Association(Socket sock, Server server) throws IOException {
    super("Association Acceptor");
    setDaemon(false);
    this.server = server;
    this.raw = server.raw;
    this.receivedMessages = null;
    createSock(sock);

    InetSocketAddress sa = (InetSocketAddress) sock.getRemoteSocketAddress();
    addr = sa.getAddress();
    port = sa.getPort();

    requestor = false;
    state = STA2;
    // The thread starts only after every final field has been set.
    start();
  }

  /**
   * Requestor side: the syntaxes are indexed before start, because the thread sends them in the
   * associate request once it has connected in state 4.
   */
  Association(PeerAE peerAE, AbstractSyntax[] syntaxes, boolean raw) {
    super("Association Requestor");
    setDaemon(false);
    receivedMessages = new LinkedList();
    this.server = null;
    this.raw = raw;
    calledAE = peerAE.calledAE;
    callingAE = peerAE.callingAE;
    this.port = peerAE.port;
    this.addr = peerAE.addr;
    setSyntaxes(syntaxes);
    state = STA4;
    requestor = true;
    start();
  }

  /**
   * The caller must hold this object's monitor, or notifyAll throws IllegalMonitorStateException;
   * all calls in run and release do.
   */
  private void setState(int state) {
    this.state = state;
    this.notifyAll();
  }

  /**
   * Throws the stored error once and clears it in the finally block, so a given error reaches only
   * one caller.
   */
  private void checkPendingExc() throws IOException {
    if (pendingExc != null) {
      try {
        throw pendingExc;
      }
      finally {
        pendingExc = null;
      }
    }
  }

  /**
   * Each error goes to the server, if there is one, but only the first is kept for callers.
   */
  private void setPendingExc(IOException exc) {
    if (server != null) {
      server.exceptionOccured(this, exc);
    }
    if (pendingExc == null) {
      pendingExc = exc;
    }
  }

  /**
   * Blocks until the association is established (state 6) or the peer has asked to release (state
   * 8). It then writes the command in implicit little endian and the optional data set in the
   * negotiated transfer syntax, all through one Fragmenter. The monitor stays held while writing,
   * so messages from different threads never interleave on the socket.
   */
  synchronized void sendMessage(String uid, DataSet command, DataSet dataSet, boolean isExplicitVR) throws IOException {
    for (;;) {
      if ((state == STA6) || (state == STA8)) {
        break;
      }

      checkPendingExc();

      // States 1 and 13 mean the connection is gone or closing, so waiting longer could never
      // succeed.
      if ((state == STA1) || (state == STA13)) {
        throw new IOException("The association no longer exists");
      }

      try {
        // wait releases the monitor so that the reader thread can change state; each setState
        // wakes this loop to check again.
        wait();
      }
      catch (InterruptedException e) {
        throw new InterruptedIOException();
      }
    }

    checkPendingExc();

    // An unknown UID, or a context negotiated without a transfer syntax, is refused before any
    // byte is written.
    AbstractSyntax syn = (AbstractSyntax) syn_name_hash.get(uid);

    if (syn == null) {
      throw new DicomException("ServiceRefused", new StringBuffer().append("Association does not support abstract syntax ").append(uid).toString());
    } else if (syn.selected_ts == null) {
      throw new DicomException("ServiceRefused", new StringBuffer().append("No transfer syntax successfully negociated for abstract syntax ").append(uid).append(" (").append(AbstractSyntax.REASONS[syn.reason]).append(")").toString());
    }

    TransferSyntax ts = syn.selected_ts;
    Fragmenter os = new Fragmenter(this, sockOS, syn.id);

    // The Fragmenter starts in command mode, so these items carry the command flag.
    command.write(os, TransferSyntax.IMPLICIT_LITTLEENDIAN, true);

    if (dataSet != null) {
      // Starts a new item without the command flag for the data set.
      os.setData();
      dataSet.write(os, ts, isExplicitVR);
    }

    // Closing marks the last item as the final fragment and sends the partial PDU.
    os.close();
  }

  /**
   * Queued messages are returned first, even after the peer asks to release. After that, null
   * means a release is under way (states 8 to 12).
   */
  ReceivedMessage receiveMessage() throws IOException {
    synchronized (this) {
      for (;;) {
        if (receivedMessages.isEmpty() == false) {
          return (ReceivedMessage) receivedMessages.removeFirst();
        } else {
          checkPendingExc();

          if ((state >= STA8) && (state <= 12)) {
            return null;
          } else if ((state == STA1) || (state == STA13)) {
            throw new IOException("The association no longer exists");
          }
        }

        try {
          wait();
        }
        catch (InterruptedException e) {
          throw new InterruptedIOException();
        }
      }
    }
  }

  /**
   * Once the association is established or the peer has asked to release, this either sends a
   * release request (state 6 to 7) or answers the peer's request (state 8 to 13 with ARTIM armed).
   * In state 1 it returns without sending anything.
   */
  synchronized void release() throws IOException {
    if (released) {
      return;
    } else {
      checkPendingExc();
    }

    for (;;) {
      if ((state == STA6) || (state == STA8)) {
        break;
      }

      if (state == STA1) {
        break;
      }

      try {
        wait();
      }
      catch (InterruptedException e) {
        throw new InterruptedIOException();
      }
    }

    checkPendingExc();
    released = true;

    if (state == STA6) {
      sendReleaseRqPDU();
      setState(STA7);
    } else if (state == STA8) {
      try {
        sendReleaseRpPDU();
        startARTIM();
      }
      catch (SocketException e) {}
      setState(STA13);
    } else if (state == STA1) {
      return;
    }

    notifyAll();
  }

  /**
   * Interrupting wakes the reader if it is waiting in state 8; in the reading states the flag
   * takes effect once the current read returns.
   */
  synchronized void abort() {
    aborted = true;
    interrupt();
  }

  /**
   * Message IDs have their own lock rather than the association monitor, so taking an ID never
   * waits for a send in progress; IDs start at 1 and rise by one per call.
   */
  private Object mid_lock = new Object();
  private int mid = 1;

  int newMessageID() {
    synchronized (mid_lock) {
      return mid++;
    }
  }

  /**
   * A later syntax with the same id or UID replaces the earlier one in each map.
   */
  private void setSyntaxes(AbstractSyntax[] syntaxes) {
    this.syntaxes = syntaxes;

    for (int i = 0; i < syntaxes.length; i++) {
      syn_id_hash.put(new Integer(syntaxes[i].id), syntaxes[i]);
      syn_name_hash.put(syntaxes[i].name, syntaxes[i]);
    }
  }

  private void createSock(Socket sock) throws IOException {
    // Lingering is turned off, so close returns without waiting for unsent data.
    sock.setSoLinger(false, 0);
    this.sock = sock;
    sockIS = this.sock.getInputStream();
    sockOS = this.sock.getOutputStream();
  }

  /**
   * After the first call sock is null, so later calls do nothing.
   */
  private synchronized void closeSock() throws IOException {
    if (sock != null) {
      sockIS.close();
      sockOS.close();
      sock.close();
      sock = null;
    }
  }

  /**
   * A write-only ImageOutputStream that packs bytes into P-DATA-TF PDUs. Each PDU has a 6-byte
   * header of type 4 and length, followed by items. Each item holds a 4-byte length, the
   * presentation context id and a control byte: bit 0 marks a command, and bit 1 is set on the
   * item that closes the command or data stream.
   */
  private static class Fragmenter extends ImageOutputStreamImpl {
    final OutputStream os;
    final byte[] pdu;
    /**
     * Bytes used in pdu, which holds only the PDU body; the 6-byte PDU header is kept apart.
     */
    int pos;
    boolean isCommand;
    int syn_pid;

    /**
     * Offset in pdu of the open item's length field, or -1 when no item is open.
     */
    int item_start;
    boolean newItem;
    /**
     * When true, the next item closed gets bit 1 of its control byte; setData and close set it.
     */
    boolean firstDataItem;

    /**
     * Type 4, a reserved byte, then the 4-byte length filled in by sendPDU.
     */
    private byte[] header = new byte[] { 4, 0, 0, 0, 0, 0 };
    final byte[] b1 = new byte[1];
    private final Association association;

    Fragmenter(Association association, OutputStream os, int syn_pid) {
      this.association = association;
      // The buffer size is fixed when the stream is created, from the maxPDUSent value at that
      // moment.
      this.pdu = new byte[this.association.maxPDUSent];
      isCommand = true;
      newItem = true;
      item_start = -1;
      firstDataItem = false;
      this.os = os;
      this.syn_pid = syn_pid;
    }

    void setData() {
      isCommand = false;
      newItem = true;
      firstDataItem = true;
    }

    /**
     * Stores the length big-endian, so 0x1234 becomes 00 00 12 34.
     */
    private void setLength(byte[] buf, int off, long len) {
      buf[off] = (byte) (len >> 24);
      buf[off + 1] = (byte) (len >> 16);
      buf[off + 2] = (byte) (len >> 8);
      buf[off + 3] = (byte) len;
    }

    /**
     * pos is reset so the same buffer collects the next PDU.
     */
    private void sendPDU() throws IOException {
      setLength(header, 2, pos);
      os.write(header, 0, 6);
      os.write(pdu, 0, pos);
      pos = 0;
    }

    private void closeItem() {
      // The length counts from just after the length field. For example, an item opened at 0 that
      // now ends at pos 106 gets 102: 2 header bytes plus 100 value bytes.
      setLength(pdu, item_start, pos - item_start - 4);
      if (firstDataItem) {
        pdu[item_start + 5] |= 2;
        firstDataItem = false;
      }
      item_start = -1;
    }

    /**
     * Reserves 4 bytes for the length, which closeItem fills in, then writes the context id and
     * the control byte (1 for command, 0 for data).
     */
    private void openItem() {
      item_start = pos;
      pdu[pos + 4] = (byte) syn_pid;
      pdu[pos + 5] = isCommand ? (byte) 1 : (byte) 0;
      pos += 6;
    }

    /**
     * The first write after construction or setData opens a new item, closing any open command
     * item first.
     */
    public void write(byte[] b, int off, int len) throws IOException {
      if (len == 0) {
        return;
      }

      if (newItem) {
        if (item_start >= 0) {
          closeItem();
        }
        // With fewer than 8 bytes free, an item header of 6 bytes would leave almost no room, so
        // the current PDU is sent first.
        if (association.maxPDUSent - pos < 8) {
          sendPDU();
        }
        openItem();
        newItem = false;
      }

      // Example with maxPDUSent 16 and 20 bytes to write: the item opens at pos 6 and 10 bytes
      // fill the PDU. That item is closed with length 12 and sent, and a new item at pos 6 takes
      // the remaining 10.
      for (;;) {
        int available = association.maxPDUSent - pos;

        if (len <= available) {
          System.arraycopy(b, off, pdu, pos, len);
          pos += len;
          return;
        }

        System.arraycopy(b, off, pdu, pos, available);
        off += available;
        len -= available;
        pos = association.maxPDUSent;
        closeItem();
        sendPDU();
        if (len == 0) {
          return;
        }
        openItem();
      }
    }

    public void write(int b) throws IOException {
      b1[0] = (byte) b;
      write(b1, 0, 1);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      throw new IOException("Impossible, write-only stream");
    }

    public int read() throws IOException {
      throw new IOException("Impossible, write-only stream");
    }

    public void close() throws IOException {
      // The open item is the stream's last, so it is marked as the final fragment before closing.
      // The socket stream itself stays open for later messages.
      if (item_start >= 0) {
        firstDataItem = true;
        closeItem();
      }
      if (pos > 0) {
        sendPDU();
      }
      super.close();
    }
  }

  /**
   * ARTIM is carried out as the socket read timeout; a read that times out sets expired in
   * receivePDU.
   */
  private void startARTIM() throws SocketException {
    sock.setSoTimeout(Plugin.ARTIM);
  }

  private void stopARTIM() throws SocketException {
    sock.setSoTimeout(0);
  }

  /**
   * Receive buffers used by the reader thread for every PDU it reads.
   */
  private byte[] header = new byte[6];
  private byte[] pdu = new byte[maxPDUReceived];

  /**
   * Reads a 6-byte header, then exactly length body bytes. It returns null on abort, an earlier
   * timeout, end of stream, a socket error or a new timeout. Other IO errors are stored as pending
   * and also give null.
   */
  private PDU receivePDU() {
    if (aborted || expired) {
      return null;
    }
    try {
      int headerSize = 0;

      do {
        int l;

        try {
          l = sockIS.read(header, headerSize, 6 - headerSize);
        } catch (SocketException e) {
          return null;
        }

        if (l < 0) {
          return null;
        }
        headerSize += l;
      } while (headerSize < 6);

      byte type = header[0];
      // Bytes 2 to 5 hold the length big-endian, so 00 00 40 00 gives 16384.
      int length = ((header[2] & 0xFF) << 24) | ((header[3] & 0xFF) << 16) | ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);

      // Lengths above 0x8000, or high-bit values that read as negative, are refused. The
      // DicomException is an IOException, so the catch below stores it as pending.
      if ((length < 0) || (length > maxPDUReceived)) {
        throw new DicomException("ProtocoleViolation", new StringBuffer().append("Received PDU is too big (").append(length).append(")").toString());
      }

      int i = 0;

      do {
        int l = sockIS.read(this.pdu, i, length - i);

        if (l < 0) {
          return null;
        }
        i += l;
      } while (i < length);

      return PDU.create(type, this.pdu, length);
    } catch (SocketTimeoutException e) {
      expired = true;
      return null;
    } catch (IOException e) {
      setPendingExc(e);
      return null;
    }
  }

  private void sendAssociateRqPDU() throws IOException {
    new PDU.AssociateRqAc((byte) 1, calledAE, callingAE, syntaxes, maxPDUReceived).send(sockOS);
  }

  private void sendAbortPDU(boolean client, int reason) throws IOException {
    new PDU.AssociateRjReleaseRqReleaseRpAbort((byte) 7, 0, client ? 0 : 2, reason).send(sockOS);
  }

  private void sendAssociateAcPDU() throws IOException {
    // The accept carries the same syntaxes, with the reasons and transfer syntaxes chosen in state
    // 2.
    new PDU.AssociateRqAc((byte) 2, associate_rq.calledAE, associate_rq.callingAE, syntaxes, maxPDUReceived).send(sockOS);
  }

  private void sendReleaseRqPDU() throws IOException {
    new PDU.AssociateRjReleaseRqReleaseRpAbort((byte) 5, 0, 0, 0).send(sockOS);
  }

  private void sendReleaseRpPDU() throws IOException {
    new PDU.AssociateRjReleaseRqReleaseRpAbort((byte) 6, 0, 0, 0).send(sockOS);
  }

  /**
   * Each P-DATA PDU is added to the message being assembled. When add reports it complete, the
   * message goes to the server (acceptor) or the queue (requestor), and the next PDU starts a new
   * one.
   */
  private void PDataReceived(PDU.DataTf pdu) throws IOException {
    if (messageBeingReceived == null) {
      messageBeingReceived = new ReceivedMessage(this);
    }
    if (messageBeingReceived.add(pdu)) {
      if (server != null) {
        server.messageReceived(this, messageBeingReceived);
      } else {
        receivedMessages.addLast(messageBeingReceived);
        notifyAll();
      }
      messageBeingReceived = null;
    }
  }

  private void clipMaxPDUSent(long size) {
    // Zero or larger sizes are ignored, so the value only shrinks; odd sizes are rounded down, so
    // 16385 becomes 16384.
    if ((size > 0) && (size < maxPDUSent)) {
      if ((size & 0x01) == 0x01) {
        size--;
      }
      maxPDUSent = (int) size;
    }
  }

  /**
   * Our array order wins: the first of our transfer syntaxes that the peer proposed is chosen with
   * reason 0, and with no match the reason becomes 4.
   */
  private boolean selectTS(TransferSyntax[] ts, AbstractSyntax pc) {
    for (int j = 0; j < ts.length; j++) {
      TransferSyntax ts1 = ts[j];

      if (pc.ts.contains(ts1.uid)) {
        pc.selected_ts = ts1;
        pc.reason = 0;
        break;
      }
    }
    if (pc.selected_ts == null) {
      pc.reason = 4;
      return false;
    }
    return true;
  }

  /**
   * Each pass handles the current state, reading one PDU where that state expects input and doing
   * the rest under the monitor. Every return leaves the state at 1. An IOException from any send
   * is stored as pending and also ends in state 1.
   */
  public void run() {
    try {
      for (;;) {
        PDU pdu;

        switch (state) {
          // Acceptor waiting for the associate request; any other PDU except an abort leads to an
          // abort and state 13.
          case STA2:
            pdu = receivePDU();
            synchronized (this) {
              if (expired) {
                AA2();
                setState(STA1);
                return;
              } else if (pdu == null) {
                AA5();
                setState(STA1);
                return;
              }
              switch (pdu.type) {
                case 1:
                  stopARTIM();
                  associate_rq = (PDU.AssociateRqAc) pdu;
                  setSyntaxes(associate_rq.syntaxes);

                  // The server may refuse a context with reason 3. Roles outside 0 to 2 are
                  // narrowed and examined again. For example, role 3 with only SCU support becomes
                  // role 2; it is checked again under case 2 and accepted with an output syntax,
                  // or given reason 3 if SCU is refused as well.
                  for (int j = 0; j < syntaxes.length; j++) {
                    switch (syntaxes[j].role) {
                      case 0:
                      case 1:
                        if (!server.supportsSyntaxAsSCP(syntaxes[j].name)) {
                          syntaxes[j].reason = 3;
                          continue;
                        }
                        selectTS(TransferSyntax.SUPPORTED_INPUT, syntaxes[j]);
                        break;

                      case 2:
                        if (!server.supportsSyntaxAsSCU(syntaxes[j].name)) {
                          syntaxes[j].reason = 3;
                          continue;
                        }
                        selectTS(TransferSyntax.SUPPORTED_OUTPUT, syntaxes[j]);
                        break;

                      default:
                        // Narrow the role and examine the same syntax again
                        if (!server.supportsSyntaxAsSCP(syntaxes[j].name)) {
                          syntaxes[j].role = 2;
                          j--;
                          continue;
                        }
                        if (!server.supportsSyntaxAsSCU(syntaxes[j].name)) {
                          syntaxes[j].role = 1;
                          j--;
                          continue;
                        }
                        selectTS(TransferSyntax.SUPPORTED_OUTPUT, syntaxes[j]);
                        break;
                    }
                  }

                  // The peer's announced limit caps the size of our outgoing PDUs.
                  clipMaxPDUSent(associate_rq.maxLength);

                  setState(STA3);
                  break;
                case 7:
                  AA2();
                  setState(STA1);
                  return;
                default:
                  AA1();
                  setState(STA13);
              }
            }
            break;

          // Sends the accept built from the negotiated syntaxes, and the association becomes
          // usable.
          case STA3:
            synchronized (this) {
              sendAssociateAcPDU();
              setState(STA6);
            }
            break;

          // The requestor connects from this thread. An interrupted connect ends quietly; other
          // connect errors are kept for the caller.
          case STA4:
            try {
              createSock(new Socket(addr, port));
            } catch (InterruptedIOException e) {
              synchronized (this) {
                AA2();
                setState(STA1);
                return;
              }
            } catch (IOException e) {
              synchronized (this) {
                setPendingExc(e);
                AA4();
                setState(STA1);
                return;
              }
            }

            synchronized (this) {
              sendAssociateRqPDU();
              setState(STA5);
            }
            break;

          // Requestor waiting for the accept or reject.
          case STA5:
            pdu = receivePDU();
            synchronized (this) {
              if (aborted) {
                AA1();
                setState(STA13);
              } else if (pdu == null) {
                setPendingExc(new DicomException("IOException", "Connection closed"));
                AA4();
                setState(STA1);
                return;
              } else {
                switch (pdu.type) {
                  case 2:
                    PDU.AssociateRqAc ac = (PDU.AssociateRqAc) pdu;

                    // For each context the peer answered, an out-of-range reason becomes 2. The
                    // first transfer syntax returned is kept only if we proposed it; contexts
                    // missing from the answer stay unselected.
                    for (int j = 0; j < ac.syntaxes.length; j++) {
                      AbstractSyntax src = ac.syntaxes[j];
                      AbstractSyntax syn = (AbstractSyntax) syn_id_hash.get(new Integer(src.id));
                      if (syn != null) {
                        syn.reason = (src.reason < 0) || (src.reason >= AbstractSyntax.REASONS.length) ? 2 : src.reason;
                        if (src.ts.size() != 0) {
                          String sts = (String) src.ts.get(0);
                          if (syn.ts.contains(sts)) {
                            syn.selected_ts = TransferSyntax.getInstance(sts);
                          }
                        }
                      }
                    }
                    clipMaxPDUSent(ac.maxLength);
                    setState(STA6);
                    break;
                  case 3:
                    closeSock();
                    PDU.AssociateRjReleaseRqReleaseRpAbort rj = (PDU.AssociateRjReleaseRqReleaseRpAbort) pdu;
                    try {
                      // Source and reason both start at 1 in the table. For example, source 1 and
                      // reason 7 give "called AE title not recognized"; codes outside the table
                      // give a generic message.
                      setPendingExc(new DicomException("AssociationRejection", ASSOCIATION_REJECTION_REASON[rj.source - 1][rj.reason - 1]));
                    } catch (ArrayIndexOutOfBoundsException e) {
                      setPendingExc(new DicomException("AssociationRejection", "Unrecognized reason"));
                    }
                    setState(STA1);
                    return;
                  case 7:
                    AA3();
                    setState(STA1);
                    return;
                  default:
                    AA8();
                    setState(STA13);
                    break;
                }
              }
            }

            break;

          // State 6 carries data; state 7 has sent a release request and waits for the reply.
          case STA6:
          case STA7:
            pdu = receivePDU();
            synchronized (this) {
              if (aborted) {
                AA1();
                setState(STA13);
              } else if (pdu == null) {
                AA4();
                setState(STA1);
                return;
              } else {
                switch (pdu.type) {
                  case 4:
                    PDataReceived((PDU.DataTf) pdu);
                    break;
                  // In state 6 the peer starts a release, so the state becomes 8 and the server
                  // gets a null message. In state 7 both sides asked at once, so the requestor
                  // goes to 9 and the acceptor to 10.
                  case 5:
                    if (state == STA6) {
                      setState(STA8);
                      if (server != null) {
                        server.messageReceived(this, null);
                      }
                    } else {
                      setState(requestor ? 9 : 10);
                    }
                    break;
                  // A release reply is only expected after our own request.
                  case 6:
                    if (state == STA7) {
                      closeSock();
                      setState(STA1);
                      return;
                    } else {
                      AA8();
                      setState(STA13);
                    }
                    break;
                  case 7:
                    AA3();
                    setState(STA1);
                    return;
                  default:
                    AA8();
                    setState(STA13);
                    break;
                }
              }
            }
            break;

          // Waits for release() to answer; the loop wakes either on release()'s state change or on
          // abort()'s interrupt.
          case STA8:
            synchronized (this) {
              try {
                wait();
              } catch (InterruptedException e) {
                if (aborted) {
                  AA1();
                  setState(STA13);
                }
              }
            }
            break;

          // The requestor answers a release collision first, then waits for the peer's reply in
          // state 11.
          case 9:
            synchronized (this) {
              sendReleaseRpPDU();
              setState(11);
            }
            break;

          // State 10 waits for the peer's reply and then answers in state 12; state 11 closes once
          // the reply arrives.
          case 10:
          case 11:
            pdu = receivePDU();
            synchronized (this) {
              if (aborted) {
                AA1();
                setState(STA13);
              } else if (pdu == null) {
                AA4();
                setState(STA1);
                return;
              } else {
                switch (pdu.type) {
                  case 6:
                    if (state == 10) {
                      setState(12);
                    } else {
                      closeSock();
                      setState(STA1);
                      return;
                    }
                    break;
                  case 7:
                    AA3();
                    setState(STA1);
                    return;
                  default:
                    AA8();
                    setState(STA13);
                    break;
                }
              }
            }
            break;

          case 12:
            synchronized (this) {
              sendReleaseRpPDU();
              startARTIM();
              setState(STA13);
            }
            break;

          // Waits for the peer to close. A timeout, end of stream or abort closes the socket. PDU
          // types 2 to 6 are ignored, and any other type gets an abort.
          case STA13:
            pdu = receivePDU();
            synchronized (this) {
              if (expired) {
                AA2();
                setState(STA1);
                return;
              } else if (pdu == null) {
                stopARTIM();
                setState(STA1);
                try {
                  closeSock();
                }
                catch (IOException e) {}
                return;
              } else {
                switch (pdu.type) {
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                    break;
                  case 7:
                    AA2();
                    setState(STA1);
                    return;
                  default:
                    AA7();
                }
              }
            }
        }
      }
    } catch (IOException e) {
      synchronized (this) {
        setPendingExc(e);
        setState(STA1);
      }
    }
  }

  /**
   * Indexed by source minus 1, then reason minus 1, as received in an associate reject.
   */
  private static final String[][] ASSOCIATION_REJECTION_REASON = {
    { "no reason given",
      "application context name not supported",
      "calling AE title not recognized",
      "reserved",
      "reserved",
      "reserved",
      "called AE title not recognized"
    },
    { "no reason given",
      "protocol version not supported"
    },
    { "temporary congestion",
      "local limit exceeded"
    }
  };
}
