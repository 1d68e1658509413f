/*
 * Keeps an unmodifiable copy of a channel list and finds a channel by exact id.
 */
package norterex;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ChannelSet {
	private final List<? extends Channel> channels;

	ChannelSet(@NotNull List<? extends Channel> channels) {
		// List.copyOf rejects null elements, and later changes to the caller's list do not show up
		// here.
		this.channels = List.copyOf(channels);
	}

	@NotNull Collection<? extends Channel> getChannels() {
		return channels;
	}

	@Nullable Channel findById(@NotNull String id) {
		// When ids repeat, the first channel in list order is returned; when none matches, the
		// result is null.
		return channels.stream().filter(channel -> channel.getId().equals(id)).findFirst().orElse(null);
	}
}
