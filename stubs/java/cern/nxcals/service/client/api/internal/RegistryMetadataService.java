/*
 * Stand-in for the metadata service and its client: it answers from a registry file (JSON) whose path the
 * system property "nxcals.registry" gives, instead of the real server. The README shows the file's format.
 */
package cern.nxcals.service.client.api.internal;

import cern.nxcals.common.domain.EntityResourcesData;
import cern.nxcals.common.domain.PartitionData;
import cern.nxcals.common.domain.ResourceData;
import cern.nxcals.common.domain.SchemaData;
import cern.nxcals.common.domain.SystemData;
import cern.nxcals.common.domain.VariableConfigData;
import cern.nxcals.common.domain.VariableData;
import cern.nxcals.common.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class RegistryMetadataService implements InternalSystemService, InternalVariableService,
        InternalEntitiesResourcesService {

    public static final String REGISTRY_PROPERTY = "nxcals.registry";

    private final Map<Long, SystemData> systems = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<Variable> variables = new ArrayList<>();

    public RegistryMetadataService(File registryFile) {
        JsonNode registry;
        try {
            registry = new ObjectMapper().readTree(registryFile);
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read the registry " + registryFile, exception);
        }
        for (JsonNode system : registry.path("systems")) {
            systems.put(system.path("id").asLong(), new SystemData(system.path("id").asLong(),
                    system.path("name").asText(), system.path("entityKeyDefinitions").toString(),
                    system.path("timeKeyDefinitions").toString()));
        }
        for (JsonNode entity : registry.path("entities")) {
            entities.add(new Entity(entity));
        }
        for (JsonNode variable : registry.path("variables")) {
            Set<VariableConfigData> configs = new HashSet<>();
            for (JsonNode config : variable.path("configs")) {
                configs.add(new VariableConfigData(config.path("entityId").asLong(), text(config, "fieldName"),
                        instant(config, "validFrom"), instant(config, "validTo")));
            }
            variables.add(new Variable(variable.path("system").asText(),
                    new VariableData(variable.path("name").asText(), configs)));
        }
    }

    public static RegistryMetadataService fromSystemProperty() {
        String path = Objects.requireNonNull(System.getProperty(REGISTRY_PROPERTY),
                "The system property " + REGISTRY_PROPERTY + " must give the registry file");
        return new RegistryMetadataService(new File(path));
    }

    @Override
    public SystemData findByName(String systemName) {
        return systems.values().stream().filter(system -> system.getName().equals(systemName)).findFirst()
                .orElse(null);
    }

    @Override
    public VariableData findBySystemNameAndVariableName(String systemName, String variableName) {
        return findVariables(systemName, variableName::equals).stream().findFirst().orElse(null);
    }

    @Override
    public Set<VariableData> findBySystemNameAndVariableNameLike(String systemName, String pattern) {
        Pattern regex = likeToRegex(pattern);
        return findVariables(systemName, name -> regex.matcher(name).matches());
    }

    @Override
    public Set<EntityResourcesData> findBySystemIdKeyValuesLikeAndTimeWindow(long systemId,
            Collection<Map<String, Object>> keyValues, long startNanos, long endNanos) {
        List<Map<String, Pattern>> patterns = keyValues.stream()
                .map(map -> map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> likeToRegex(String.valueOf(entry.getValue())))))
                .collect(Collectors.toList());
        return findEntities(entity -> entity.data.getSystemData().getId() == systemId
                && patterns.stream().anyMatch(entity::matches), startNanos, endNanos);
    }

    @Override
    public Set<EntityResourcesData> findByEntityIdAndTimeWindow(long entityId, long startNanos, long endNanos) {
        return findEntities(entity -> entity.data.getId() == entityId, startNanos, endNanos);
    }

    private Set<VariableData> findVariables(String systemName, Predicate<String> nameFilter) {
        return variables.stream()
                .filter(variable -> variable.systemName.equals(systemName)
                        && nameFilter.test(variable.data.getVariableName()))
                .map(variable -> variable.data)
                .collect(Collectors.toSet());
    }

    private Set<EntityResourcesData> findEntities(Predicate<Entity> filter, long startNanos,
            long endNanos) {
        return entities.stream()
                .filter(entity -> filter.test(entity) && entity.overlaps(startNanos, endNanos))
                .map(entity -> entity.data)
                .collect(Collectors.toSet());
    }

    /**
     * A LIKE pattern as a regular expression: '%' any characters, '_' one character, '\' makes the next
     * character literal.
     */
    private static Pattern likeToRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char character = pattern.charAt(i);
            if (character == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (character == '%') {
                regex.append(".*");
            } else if (character == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(character)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() ? null : value.asText();
    }

    private static Instant instant(JsonNode node, String field) {
        String value = text(node, field);
        return value == null ? null : Instant.parse(value);
    }

    private static <T> Set<T> set(JsonNode array, Function<JsonNode, T> mapper) {
        Set<T> values = new HashSet<>();
        array.forEach(element -> values.add(mapper.apply(element)));
        return values;
    }

    private static class Variable {
        private final String systemName;
        private final VariableData data;

        Variable(String systemName, VariableData data) {
            this.systemName = systemName;
            this.data = data;
        }
    }

    /**
     * An entity under one of its schemas, valid from "validFrom" (inclusive) to "validTo" (exclusive), each
     * open when absent.
     */
    private class Entity {
        private final EntityResourcesData data;
        private final Map<String, String> keyValues = new HashMap<>();
        private final Instant validFrom;
        private final Instant validTo;

        Entity(JsonNode entity) {
            ResourceData resources = new ResourceData(set(entity.path("hdfsPaths"), path -> URI.create(path.asText())),
                    set(entity.path("hbaseTableNames"), JsonNode::asText), text(entity, "hbaseNamespace"));
            data = new EntityResourcesData(entity.path("id").asLong(), systems.get(entity.path("systemId").asLong()),
                    new PartitionData(entity.path("partitionId").asLong()),
                    new SchemaData(entity.path("schemaId").asLong(), entity.path("schema").toString()), resources);
            entity.path("keyValues").getFields()
                    .forEachRemaining(keyValue -> keyValues.put(keyValue.getKey(), keyValue.getValue().asText()));
            validFrom = instant(entity, "validFrom");
            validTo = instant(entity, "validTo");
        }

        boolean matches(Map<String, Pattern> patterns) {
            return patterns.entrySet().stream().allMatch(pattern -> keyValues.containsKey(pattern.getKey())
                    && pattern.getValue().matcher(keyValues.get(pattern.getKey())).matches());
        }

        boolean overlaps(long startNanos, long endNanos) {
            return (validFrom == null || TimeUtils.getNanosFromInstant(validFrom) <= endNanos)
                    && (validTo == null || TimeUtils.getNanosFromInstant(validTo) > startNanos);
        }
    }
}
