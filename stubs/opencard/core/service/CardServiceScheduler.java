/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.service;

/** Hands the card's one channel to the services of that card. */
public class CardServiceScheduler {
    private final CardChannel channel;

    CardServiceScheduler(SmartCard card) {
        channel = new CardChannel(card);
    }

    CardChannel getChannel() {
        return channel;
    }
}
