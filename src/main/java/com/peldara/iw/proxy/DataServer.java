/*
 * Starts two AcceptThreads, one on the data port in MODE_Server and one on the command port in
 * MODE_AcceptOnceClient. It then sleeps in 1 s steps until setStop(true) is called, sets stop on
 * both accept threads and marks itself dead.
 */
package com.peldara.iw.proxy;

public class DataServer extends Thread {

    private int cmdPort;

    private int dataPort;

    private AcceptThread acceptData;
    private AcceptThread acceptCmd;

    /**
     * 'True' if you want stop this server, Please Remember, set false
     * if you don't need stop it.
     */
    private boolean stop;


    private boolean dead;

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    /**
     * Constructor of DataServer
     *
     * @param cmd  Command Port
     * @param data Data Port
     */
    public DataServer(int cmd, int data) {
        this.stop = false;
        this.dead = false;
        this.cmdPort = cmd;
        this.dataPort = data;
    }


    public void run() {
        startServer();
    }


    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void startServer() {
        acceptData = new AcceptThread(this.dataPort, ClientAcceptWorkThread.MODE_Server);
        acceptData.start();

        acceptCmd = new AcceptThread(this.cmdPort, ClientAcceptWorkThread.MODE_AcceptOnceClient);
        acceptCmd.start();

        // Stop is polled once a second, so a setStop call takes up to about 1 s to reach the
        // accept threads.
        while (this.stop == false) {

            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The accept threads are only flagged, not joined, so they may still be running when dead
        // becomes true.
        acceptData.stop = true;
        acceptCmd.stop = true;

        dead = true;

    }

    public AcceptThread getAcceptData() {
        return acceptData;
    }

    public AcceptThread getAcceptCmd() {
        return acceptCmd;
    }

}
