// Stand-in for ExoPlayer 2.9's DefaultTrackSelector (no registry here serves ExoPlayer): holds the preferred audio language.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    private Parameters parameters = new Parameters(null);

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters.preferredAudioLanguage);
    }

    public void setParameters(ParametersBuilder builder) {
        // Only the language is kept and nothing is selected by it, unlike ExoPlayer, which
        // reselects tracks on new parameters.
        parameters = new Parameters(builder.preferredAudioLanguage);
    }

    public static final class Parameters {
        public final String preferredAudioLanguage;

        private Parameters(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
        }
    }

    public static final class ParametersBuilder {
        private String preferredAudioLanguage;

        private ParametersBuilder(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
        }

        public ParametersBuilder setPreferredAudioLanguage(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            return this;
        }
    }
}
