package com.velnevo.nextgen;

import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.tree.Box;

public class MultipleUpdater implements Runnable {

    Thread threads[];
    Box b[];
    FirmwareBundle firmware;

    /**
     * Allocates one thread slot per box. All the threads share this Runnable and the same bundle.
     */
    public MultipleUpdater(Box b[],FirmwareBundle firmware) {
        this.firmware = firmware;
        this.b = b;
        threads = new Thread[b.length];
        }

    /**
     * Starts every thread first and then joins each one, so the updates run in parallel. The
     * method returns only after all of them end. An interrupt during a join stops the wait for
     * that thread only.
     */
    public void startUpdate() {
        for (int i=0;i<b.length;i++) {
            threads[i] = new Thread(this);
            threads[i].setDaemon(true);
            threads[i].start();
            }
        for (int i=0;i<b.length;i++) {
            try {
                threads[i].join();
                }
            catch (InterruptedException ex) {
                }
            }
        }

    @Override
    public void run() {
        // Each thread updates the box at its own index
        for (int i=0;i<threads.length;i++) {
            // Each thread finds its box by matching its identity against threads[]. This works because
            // threads[i] is assigned before start.
            if (Thread.currentThread()==threads[i]) {
                Thread.currentThread().setName(b[i].getConnection().getIP());
                new Updater(b[i], firmware);
                break;
                }
            }
        }

    }
