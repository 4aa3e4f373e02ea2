package cern.nxcals.data.access.builders;

import cern.nxcals.data.access.builders.fluent.stages.BuildStage;
import cern.nxcals.data.access.builders.fluent.stages.SystemStage;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.spark.sql.SparkSession;

import static cern.nxcals.common.utils.StringUtils.escapeWildcards;
import static java.util.Objects.requireNonNull;

/**
 * This class allows to build query with entities built from specific fields called device and property.
 *
 */
public class DevicePropertyQuery {

    private static final String ILLEGAL_FORMAT_ERROR = "Illegal parameter name, expected <device>/<property> got %s";

    public static SystemStage<DeviceStage> builder(SparkSession session) {
        return new DevicePropertyQuery.Internal(session);
    }

    // Warning: in this pattern some of the slashes has to be escaped too for proper matching
    private static final Pattern PARAMETER_PATTERN = Pattern.compile("^([.a-zA-Z0-9_-]+)/([.a-zA-Z0-9_-]+)$");
    /**
     * This has the same shape as PARAMETER_PATTERN but also accepts '%' and a backslash, so
     * escapes such as '\_' or '\%' survive the split.
     */
    private static final Pattern PARAMETER_PATTERN_WITH_WILDCARD = Pattern
            .compile("^([%.a-zA-Z0-9\\\\_-]+)/([%.a-zA-Z0-9\\\\_-]+)$");

    @VisibleForTesting
    final static String DEVICE_KEY = "device";
    @VisibleForTesting
    final static String PROPERTY_KEY = "property";

    private DevicePropertyQuery() {
    }

    public interface PropertyStage<T> {

        /**
         * Set the property key value of the entity.
         * For WILDCARD search use {@link PropertyStage#propertyLike(String)} instead.
         *
         * @param property property key value.
         * @return ongoing stage.
         */
        BuildStage<T> property(String property);

        /**
         * Set the property key value of the entity possibly containing WILDCARDS: '%' for zero or more characters,
         * '_' for single character.
         *
         * @param property property key value possibly containing WILDCARDS.
         * @return ongoing stage.
         */
        BuildStage<T> propertyLike(String property);
    }

    public interface DeviceStage {

        /**
         * Set the device key value of the entity.
         * For WILDCARD search use {@link DeviceStage#deviceLike(String)} instead.
         *
         * @param device device key value.
         * @return property stage.
         */
        PropertyStage<DeviceStage> device(String device);

        /**
         * Set the device key value of the entity possibly containing WILDCARDS: '%' for zero or more characters,
         * '_' for single character.
         *
         * @param device device key value possibly containing WILDCARDS.
         * @return property stage.
         */
        PropertyStage<DeviceStage> deviceLike(String device);

        /**
         * Set the entity with the combination of 'device' and 'property' keys.
         * For WILDCARD search use {@link DeviceStage#parameterLike(String)} instead.
         *
         * @param parameter 'device' and 'property' combination.
         * @return ongoing stage.
         */
        BuildStage<DeviceStage> parameter(String parameter);

        /**
         * Set the entity with the combination of 'device' and 'property' keys
         * where either of them could possibly contain WILDCARDS: '%' for zero or more characters,
         * '_' for single character, '\\_' for a literal '_', '\\%' for a literal '%'.
         *
         * @param parameter 'device' and 'property' combination, which could possibly contain WILDCARDS.
         * @return ongoing stage.
         */
        BuildStage<DeviceStage> parameterLike(String parameter);

    }

    /**
     * One instance serves as every stage. Each setter returns this under the next stage's type,
     * which fixes the call order at compile time.
     */
    static class Internal extends FluentQuery<DeviceStage> implements DeviceStage, PropertyStage<DeviceStage> {

        @Data
        private class OngoingEntity {
            private String device;
            private String property;
        }

        /**
         * This stays null until entity() is called. The device and property setters dereference
         * it, so entity() has to come first.
         */
        private OngoingEntity ongoingEntity = null;

        private Internal(SparkSession session) {
            super(session);
        }

        @Override
        public DeviceStage entity() {
            // The entity still being filled is flushed before the next one starts; otherwise the
            // previous device/property pair would be overwritten and never added.
            preBuild();
            ongoingEntity = new DevicePropertyQuery.Internal.OngoingEntity();
            return this;
        }

        @Override
        protected void preBuild() {
            if (ongoingEntity != null) {
                addEntity(toKeyValue(ongoingEntity.getDevice(), ongoingEntity.getProperty()));
                // Reset so that a later preBuild does not add the same entity again.
                ongoingEntity = null;
            }
        }

        private Map<String, String> toKeyValue(String device, String property) {
            // ImmutableMap.of rejects null, so both device and property must be set before the
            // entity is flushed.
            return ImmutableMap.of(DEVICE_KEY, device, PROPERTY_KEY, property);
        }

        @Override
        public PropertyStage<DeviceStage> device(String device) {
            // Exact variant: the value goes through escapeWildcards, while deviceLike stores it
            // unchanged.
            ongoingEntity.setDevice(escapeWildcards(requireNonNull(device)));
            return this;
        }

        @Override
        public PropertyStage<DeviceStage> deviceLike(String device) {
            ongoingEntity.setDevice(requireNonNull(device));
            return this;
        }

        @Override
        public BuildStage<DeviceStage> property(String property) {
            ongoingEntity.setProperty(escapeWildcards(requireNonNull(property)));
            return this;
        }

        @Override
        public BuildStage<DeviceStage> propertyLike(String property) {
            ongoingEntity.setProperty(requireNonNull(property));
            return this;
        }

        @Override
        public BuildStage<DeviceStage> parameter(String parameter) {
            // Example: "DEV.A/Prop_1" splits into device "DEV.A" and property "Prop_1". Both then
            // go through the exact setters, so the '_' is escaped rather than read as a wildcard.
            Pair<String, String> deviceProperty = extractDeviceProperty(requireNonNull(parameter), false);
            return device(deviceProperty.getLeft()).property(deviceProperty.getRight());
        }

        @Override
        public BuildStage<DeviceStage> parameterLike(String parameter) {
            // Both parts are stored as given, so '%', '_' and backslash escapes keep their
            // wildcard meaning.
            Pair<String, String> deviceProperty = extractDeviceProperty(requireNonNull(parameter), true);
            return deviceLike(deviceProperty.getLeft()).propertyLike(deviceProperty.getRight());
        }

        private Pair<String, String> extractDeviceProperty(String parameter, boolean withWildcard) {
            Matcher matcher;
            if (withWildcard) {
                matcher = PARAMETER_PATTERN_WITH_WILDCARD.matcher(parameter);
            } else {
                matcher = PARAMETER_PATTERN.matcher(parameter);
            }
            // Both patterns need exactly one '/' with a non-empty part on each side, because '/'
            // is in neither character class. "a/b/c" and "a/" therefore fail with
            // IllegalArgumentException. The message is formatted even when the match succeeds.
            Preconditions.checkArgument(matcher.matches(), String.format(ILLEGAL_FORMAT_ERROR, parameter));
            return Pair.of(matcher.group(1), matcher.group(2));
        }

    }

}
