package cern.nxcals.data.access.builders;

import cern.nxcals.data.access.builders.fluent.stages.BuildStage;
import cern.nxcals.data.access.builders.fluent.stages.SystemStage;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.SparkSession;

import static cern.nxcals.common.utils.StringUtils.escapeWildcards;
import static java.util.Objects.requireNonNull;

/**
 * Class allowing to build entity using custom keys or additional keys.
 *
 */
public class KeyValuesQuery {

    private static final String NULL_KEY_ERROR = "Key cannot be null!";
    private static final String NULL_VALUE_ERROR = "Value cannot be null!";

    public static SystemStage<KeyValueStage> builder(SparkSession session) {
        return new KeyValuesQuery.Internal(session);
    }

    private KeyValuesQuery() {
    }

    public interface KeyValueStage {

        /**
         * Method allows to specify set of entity key-value pairs.
         * For WILDCARD search ('%' for zero or more characters, '_' for single character)
         * use {@link KeyValueStage#keyValuesLike(Map)} instead.
         *
         * @param keyValues map with entity key-value pairs.
         * @return ongoing dataset query.
         */
        BuildStage<KeyValueStage> keyValues(Map<String, String> keyValues);

        /**
         * Method allows to specify set of entity key-value pairs possibly containing WILDCARDS: '%' for zero or more characters,
         * '_' for single character.
         *
         * @param keyValues map with entity key-value pairs possibly containing WILDCARDS.
         * @return ongoing dataset query.
         */
        BuildStage<KeyValueStage> keyValuesLike(Map<String, String> keyValues);

        /**
         * Method allows to specify entity key-value pairs.
         * For WILDCARD search ('%' for zero or more characters, '_' for single character)
         * use {@link KeyValueStage#keyValueLike(String, String)} instead.
         *
         * @param key entity key.
         * @param value entity value.
         * @return ongoing dataset query.
         */
        OngoingKeyValueStage keyValue(String key, String value);

        /**
         * Method allows to specify entity key-value pairs possibly containing WILDCARDS: '%' for zero or more characters,
         * '_' for single character.
         *
         * @param key entity key.
         * @param value entity value possibly containing WILDCARDS.
         * @return ongoing dataset query.
         */
        OngoingKeyValueStage keyValueLike(String key, String value);
    }

    public interface OngoingKeyValueStage extends BuildStage<KeyValueStage> {

        /**
         * Method allows to specify another entity key-value pairs.
         * For WILDCARD search ('%' for zero or more characters, '_' for single character)
         * use {@link OngoingKeyValueStage#keyValueLike(String, String)} instead.
         *
         * @param key entity key.
         * @param value entity value.
         * @return ongoing dataset query.
         */
        OngoingKeyValueStage keyValue(String key, String value);

        /**
         * Method allows to specify another entity key-value pairs possibly containing WILDCARDS: '%' for zero or more characters,
         * '_' for single character.
         *
         * @param key entity key.
         * @param value entity value possibly containing WILDCARDS.
         * @return ongoing dataset query.
         */
        OngoingKeyValueStage keyValueLike(String key, String value);
    }

    static class Internal extends FluentQuery<KeyValueStage> implements KeyValueStage, OngoingKeyValueStage {

        /**
         * Pairs of the entity being built. A repeated key replaces the earlier value, so the last
         * call for a key wins.
         */
        private final Map<String, String> ongoing = new HashMap<>();

        protected Internal(SparkSession session) {
            super(session);
        }

        @Override
        public KeyValueStage entity() {
            // There is no per-entity object here; entity() only flushes the pairs collected so
            // far.
            preBuild();
            return this;
        }

        @Override
        protected void preBuild() {
            // An empty map is not added, so calling entity() twice in a row, or building with no
            // pairs, adds no entity.
            if (!ongoing.isEmpty()) {
                addEntity(ongoing);
                // The same map is reused for the next entity, so it is cleared only after
                // addEntity has received it.
                ongoing.clear();
            }
        }

        @Override
        public BuildStage<KeyValueStage> keyValues(Map<String, String> keyValues) {
            // Every key and value is checked before anything is put, so a null in the argument
            // throws NullPointerException and leaves the ongoing pairs unchanged. Only values are
            // escaped, never keys.
            keyValues = keyValues.entrySet()
                    .stream()
                    .collect(Collectors.toMap(entry -> checkNotNullKey(entry.getKey()),
                            entry -> escapeWildcards(checkNotNullValue(entry.getValue()))));
            // Merges into the pairs already set; keys present in both take the new value.
            ongoing.putAll(keyValues);
            return this;
        }

        @Override
        public BuildStage<KeyValueStage> keyValuesLike(Map<String, String> keyValues) {
            keyValues = keyValues.entrySet()
                    .stream()
                    .collect(Collectors.toMap(entry -> checkNotNullKey(entry.getKey()),
                            entry -> checkNotNullValue(entry.getValue())));
            ongoing.putAll(keyValues);
            return this;
        }

        @Override
        public OngoingKeyValueStage keyValue(String key, String value) {
            // Only the value passes through escapeWildcards; the key is stored as given.
            ongoing.put(checkNotNullKey(key), escapeWildcards(checkNotNullValue(value)));
            return this;
        }

        @Override
        public OngoingKeyValueStage keyValueLike(String key, String value) {
            ongoing.put(checkNotNullKey(key), checkNotNullValue(value));
            return this;
        }

        /**
         * Throws NullPointerException with NULL_KEY_ERROR, and returns the key so it can be used
         * inline.
         */
        private String checkNotNullKey(String key) {
            return requireNonNull(key, NULL_KEY_ERROR);
        }

        private String checkNotNullValue(String value) {
            return requireNonNull(value, NULL_VALUE_ERROR);
        }
    }
}
