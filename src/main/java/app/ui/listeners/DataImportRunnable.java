/*
 * Calls the import task's dismissProgress whatever its mode, since both branches of the switch
 * make the same call.
 */
package app.ui.listeners;

public final class DataImportRunnable implements Runnable {
    public final int mode;
    public final DataImporter.ImportTask importer;

    public DataImportRunnable(DataImporter.ImportTask importTask, int mode) {
        this.mode = mode;
        this.importer = importTask;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.importer.dismissProgress();
                return;
            default:
                this.importer.dismissProgress();
                return;
        }
    }
}
