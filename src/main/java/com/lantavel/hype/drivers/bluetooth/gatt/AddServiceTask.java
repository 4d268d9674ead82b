package com.lantavel.hype.drivers.bluetooth.gatt;

final class AddServiceTask implements Runnable {
    private GattServerDriver owner;

    AddServiceTask(GattServerDriver serverDriver) {
        super();
        owner = serverDriver;
    }

    @Override
    public void run() {
        // Goes on even if the wait is interrupted, so it may proceed without holding the busy
        // flag.
        try{
            owner.acquireLock();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        // Reporting through onServiceAdded also clears the busy flag taken above.
        if (owner.isServiceReady()) {
            // Service already added, report it as ready
            owner.onServiceAdded(owner.profile.getService());
            return;
        }

        if (owner.getServer() == null || owner.profile == null) {
            // Reported as a failed add, which clears the busy flag taken above.
            owner.onServiceAddFailed(null);
            return;
        }

        boolean isStarted = owner.getServer().addService(owner.profile.getService());
        // On success, onServiceAdded arrives later through the server callback and clears the flag
        // then.
        if (! isStarted) {
            owner.onServiceAddFailed(owner.profile.getService());
        }
    }
}
