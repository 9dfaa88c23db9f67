/*
 * Wraps Home.displayAudioPopup in a Runnable so the popup can be posted or scheduled.
 */
package pt.beware.mysight.app;

class ShowAudioPopup implements Runnable {

    final Home home;

    ShowAudioPopup(Home home) {
        this.home = home;
    }

    @Override
    public void run() {
        home.displayAudioPopup();
    }
}
