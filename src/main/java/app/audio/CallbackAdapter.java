package app.audio;

import java.io.IOException;
import java.util.List;

import app.analytics.Owner;
import app.analytics.StatsListener;
import app.chunk.Chunk;
import app.chunk.Entry;
import app.chunk.Track;
import app.codec.ItemScorer;
import app.codec.Keys;
import app.codec.Query;
import app.codec.Times;
import app.collect.TrackBuilder;
import app.collect.TrackBuilders;
import app.collect.Tracks;
import app.event.Mapper;
import app.extractor.ClockListener;
import app.extractor.Timeline;
import app.load.LoadEvent;
import app.load.Source;
import app.media.Element;
import app.media.Handle;
import app.media.Header;
import app.media.MediaInfo;
import app.media.MediaState;
import app.media.Observer;
import app.media.PlaybackIssue;
import app.media.PlaybackParams;
import app.media.PlayerCore;
import app.media.Wrapper;
import app.player.Counters;
import app.player.SurfaceListener;
import app.sample.Holder;
import app.sample.Sample;
import app.selection.Settings;
import app.selection.SettingsListener;
import app.selection.TrackFactory;
import app.source.SampleListener;
import app.text.Cues;
import app.util.Action;
import app.util.Matcher;
import app.util.Objects2;
import app.util.Writer;

public final class CallbackAdapter implements ItemScorer, SettingsListener, SampleListener, ClockListener, Mapper, Matcher, Action, Writer {
    public final int kind;
    public final Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public CallbackAdapter(Owner owner, Source source, LoadEvent event, IOException error, boolean canceled) {
        this.kind = 20;
        this.target = event;
    }

    public CallbackAdapter(Owner owner, Object obj, long time) {
        this.kind = 21;
        this.target = obj;
    }

    public CallbackAdapter(Owner owner, Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public long toSampleIndex(long timeUs) {
        Timeline timeline = (Timeline) this.target;
        return Objects2.clamp((timeline.timeScale * timeUs) / 1000000, 0L, timeline.durationUnits - 1);
    }

    @Override
    public Object apply(Object obj) {
        Sample sample = (Sample) obj;
        ((Holder) this.target).getClass();
        return sample;
    }

    @Override
    public void onSample(Object sample) {
        int kind = this.kind;
        Chunk chunk = (Chunk) sample;
        switch (kind) {
            case 7:
                Track track = (Track) this.target;
                track.getClass();
                Entry entry = new Entry(chunk.timeUs, Times.toMicros(chunk.timescale, chunk.duration));
                track.entries.add(entry);
                long durationUs = track.durationUs;
                if (durationUs == -9223372036854775807L || chunk.timeUs >= durationUs) {
                    track.emit(entry);
                }
                break;
            default:
                ((TrackBuilder) this.target).add(chunk);
                break;
        }
    }

    @Override
    public int matches(Object obj) {
        Query query = (Query) obj;
        query.getClass();
        Element element = (Element) this.target;
        boolean accepted = true;
        boolean keyMatches = query.key.equals(element.id) || query.key.equals(Keys.keyOf(element));
        if (!keyMatches || !query.accepts(element, false)) {
            accepted = false;
        }
        return accepted ? 1 : 0;
    }

    @Override
    public Tracks createTracks(int i, Header header, int[] values) {
        TrackBuilder builder = TrackBuilders.create();
        for (int index = 0; index < header.count; index++) {
            builder.add(new TrackFactory(i, header, index, (Settings) this.target, values[index]));
        }
        return builder.build();
    }

    @Override
    public void attach(Object obj, Observer observer) {
        Handle handle = (Handle) obj;
        ((PlayerCore) this.target).getClass();
        handle.addObserver(new Wrapper(observer));
    }

    @Override
    public void dispatch(Object obj) {
        switch (this.kind) {
            case 10:
                ((Handle) obj).onParamsChanged((PlaybackParams) this.target);
                return;
            case 12:
                ((Handle) obj).onMediaStateChanged((MediaState) this.target);
                return;
            case 13:
                ((Handle) obj).onCues((Cues) this.target);
                return;
            case 14:
                ((Handle) obj).onValueChanged(((SurfaceListener) this.target).player.currentValue);
                return;
            case 15:
                ((Handle) obj).onMediaInfoChanged((MediaInfo) this.target);
                return;
            case 16:
                ((Handle) obj).onListChanged((List) this.target);
                return;
            case 18:
                ((StatsListener) obj).onCounters((Counters) this.target);
                return;
            case 19:
                ((StatsListener) obj).onIssue((PlaybackIssue) this.target);
                return;
            case 20:
                ((StatsListener) obj).onLoadEvent((LoadEvent) this.target);
                return;
            default:
                ((StatsListener) obj).getClass();
                return;
        }
    }
}
