/*
 * Stand-in for the data space client API, which can't be had here: one in-memory space, shared by
 * every proxy of its name in this JVM. It holds registered types and entries by type and id, runs
 * tasks on one thread per partition, keeps the writes and removals of a transaction aside until
 * commit (the transaction's own reads, takes and clears see them), and logs every operation it
 * applies. System properties set it up: space.names (the names that can be found, comma
 * separated; unset finds any name), space.partitions (default 1), space.mvcc (default false),
 * space.tieredStorage (default false) and space.store (a folder; when set, each space keeps its
 * entries in a file there, so they outlive the process as a real space outlives its clients).
 */
package com.mileren.internal.server.space;

import com.mileren.annotation.pojo.SpaceId;
import com.mileren.annotation.pojo.SpaceIndex;
import com.mileren.annotation.pojo.SpaceRouting;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import com.mileren.metadata.index.SpaceIndexType;
import com.mileren.query.IdQuery;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpaceImpl {
    private static final Logger log = LogManager.getLogger(SpaceImpl.class);
    private static final Map<String, SpaceImpl> SPACES = new ConcurrentHashMap<>();
    private static final Object REMOVED = new Object();

    private final String name;
    private final int partitions = Integer.getInteger("space.partitions", 1);
    private final boolean mvccEnabled = Boolean.getBoolean("space.mvcc");
    private final boolean tieredStorage = Boolean.getBoolean("space.tieredStorage");
    private final Path store;
    private final Map<String, SpaceTypeDescriptor> types = new ConcurrentHashMap<>();
    private final Map<String, Map<Object, Object>> entries = new HashMap<>();
    private final Map<Long, Pending> transactions = new HashMap<>();
    private final AtomicLong transactionIds = new AtomicLong();
    private final ExecutorService[] executors;
    private final SpaceContainer container = new SpaceContainer(new SpaceTransactionManager(this));

    private SpaceImpl(String name) {
        this.name = name;
        String storeDir = System.getProperty("space.store");
        this.store = storeDir != null ? Path.of(storeDir, name + ".space") : null;
        executors = new ExecutorService[partitions];
        for (int i = 0; i < partitions; i++) {
            String threadName = "space-" + name + "-partition-" + i;
            executors[i] = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, threadName);
                thread.setDaemon(true);
                return thread;
            });
        }
        load();
        log.info("space '{}' started: partitions={}, mvcc={}, store={}", name, partitions, mvccEnabled, store);
    }

    /**
     * Returns null for a name that space.names does not list.
     */
    public static SpaceImpl find(String name) {
        String names = System.getProperty("space.names");
        if (names != null && !Arrays.asList(names.split(",")).contains(name)) {
            return null;
        }
        return SPACES.computeIfAbsent(name, SpaceImpl::new);
    }

    public SpaceContainer getContainer() {
        return container;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfPartitions() {
        return partitions;
    }

    public boolean isMvccEnabled() {
        return mvccEnabled;
    }

    public boolean isTieredStorage() {
        return tieredStorage;
    }

    public static int partitionOf(Object routingValue, int partitions) {
        return routingValue == null ? 0 : Math.floorMod(routingValue.hashCode(), partitions);
    }

    /**
     * Runs the call on the thread of the partition that the routing value picks.
     */
    public void submit(Object routingValue, Runnable call) {
        executors[partitionOf(routingValue, partitions)].submit(call);
    }

    /* Types */

    public void registerType(SpaceTypeDescriptor descriptor) {
        types.put(descriptor.getTypeName(), descriptor);
        log.info("space '{}' registered type {}", name, descriptor);
    }

    public SpaceTypeDescriptor getTypeDescriptor(String typeName) {
        return types.get(typeName);
    }

    private SpaceTypeDescriptor describe(Object entry) {
        if (entry instanceof SpaceDocument document) {
            SpaceTypeDescriptor descriptor = types.get(document.getTypeName());
            if (descriptor == null) {
                throw new IllegalArgumentException("Unknown type '" + document.getTypeName() + "' in space " + name);
            }
            return descriptor;
        }
        return types.computeIfAbsent(entry.getClass().getName(), typeName -> {
            SpaceTypeDescriptor descriptor = describeClass(entry.getClass());
            log.info("space '{}' registered type {}", name, descriptor);
            return descriptor;
        });
    }

    private static SpaceTypeDescriptor describeClass(Class<?> type) {
        SpaceTypeDescriptorBuilder builder = new SpaceTypeDescriptorBuilder(type.getName());
        for (PropertyDescriptor property : beanProperties(type)) {
            Method getter = property.getReadMethod();
            builder.addFixedProperty(property.getName(), property.getPropertyType());
            if (getter.isAnnotationPresent(SpaceId.class)) {
                builder.idProperty(List.of(property.getName()));
            }
            if (getter.isAnnotationPresent(SpaceRouting.class)) {
                builder.routingProperty(property.getName());
            }
            if (getter.isAnnotationPresent(SpaceIndex.class)) {
                builder.addPropertyIndex(property.getName(), SpaceIndexType.EQUAL);
            }
        }
        return builder.create();
    }

    private static List<PropertyDescriptor> beanProperties(Class<?> type) {
        try {
            return Arrays.stream(Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors())
                    .filter(p -> p.getReadMethod() != null && p.getWriteMethod() != null)
                    .collect(Collectors.toList());
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("Can't read the properties of " + type, e);
        }
    }

    private static Map<String, Object> properties(Object entry) {
        if (entry instanceof SpaceDocument document) {
            return new LinkedHashMap<>(document.getProperties());
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        for (PropertyDescriptor property : beanProperties(entry.getClass())) {
            try {
                properties.put(property.getName(), property.getReadMethod().invoke(entry));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Can't read " + property.getName() + " of " + entry, e);
            }
        }
        return properties;
    }

    private static Object idOf(SpaceTypeDescriptor descriptor, Map<String, Object> properties) {
        List<Object> values = descriptor.getIdPropertiesNames().stream().map(properties::get).collect(Collectors.toList());
        if (values.contains(null)) {
            return null;
        }
        return values.size() == 1 ? values.get(0) : com.mileren.entry.CompoundSpaceId.from(values.toArray());
    }

    /* Operations */

    /**
     * Upserts the entry by its id. The entry is checked at once: an unknown document type, a
     * missing id value or a value of another class than its fixed property is refused.
     */
    public synchronized void write(Object entry, Long transactionId) {
        SpaceTypeDescriptor descriptor = describe(entry);
        Map<String, Object> properties = properties(entry);
        descriptor.getFixedProperties().forEach((property, type) -> {
            Object value = properties.get(property);
            if (value != null && !box(type).isInstance(value)) {
                throw new IllegalArgumentException("Property '" + property + "' of type " + descriptor.getTypeName()
                        + " takes " + type.getName() + ", not " + value.getClass().getName() + " [" + value + "]");
            }
        });
        Object id = idOf(descriptor, properties);
        if (id == null) {
            throw new IllegalArgumentException("Entry of type " + descriptor.getTypeName() + " has no value for its id "
                    + descriptor.getIdPropertiesNames() + ": " + properties);
        }
        Object stored = entry instanceof SpaceDocument ? new SpaceDocument(descriptor.getTypeName(), properties) : entry;
        apply(transactionId, descriptor.getTypeName(), id, stored, () -> {
            entries.computeIfAbsent(descriptor.getTypeName(), t -> new LinkedHashMap<>()).put(id, stored);
            log.info("space '{}' write {} id={} {}", name, descriptor.getTypeName(), id, properties);
        });
    }

    public synchronized Object read(Object template, Long transactionId) {
        List<Object> found = match(template, transactionId);
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized Object take(Object template, Long transactionId) {
        List<Object> found = match(template, transactionId);
        if (found.isEmpty()) {
            return null;
        }
        remove(List.of(found.get(0)), transactionId, "take");
        return found.get(0);
    }

    public synchronized int clear(Object template, Long transactionId) {
        List<Object> found = match(template, transactionId);
        remove(found, transactionId, "clear");
        return found.size();
    }

    private void remove(List<Object> found, Long transactionId, String operation) {
        for (Object entry : found) {
            SpaceTypeDescriptor descriptor = describe(entry);
            Object id = idOf(descriptor, properties(entry));
            apply(transactionId, descriptor.getTypeName(), id, REMOVED, () -> {
                Map<Object, Object> ofType = entries.get(descriptor.getTypeName());
                if (ofType != null && ofType.remove(id) != null) {
                    log.info("space '{}' {} {} id={}", name, operation, descriptor.getTypeName(), id);
                }
            });
        }
    }

    /**
     * An IdQuery matches by type and id; any other template matches the entries of its class whose
     * properties equal the template's non-null ones. Inside a transaction, its own pending writes and
     * removals are seen too.
     */
    private List<Object> match(Object template, Long transactionId) {
        if (template instanceof IdQuery<?> query) {
            Object entry = seenBy(transactionId, query.getTypeName()).get(query.getId());
            return entry == null ? List.of() : List.of(entry);
        }
        Map<String, Object> wanted = properties(template);
        wanted.values().removeIf(Objects::isNull);
        // Only entries filed under exactly the template's class name match in this stub, whereas
        // JavaSpaces template matching also returns entries whose type is a subclass of the
        // template's type.
        return seenBy(transactionId, template.getClass().getName()).values().stream()
                .filter(entry -> properties(entry).entrySet().containsAll(wanted.entrySet()))
                .collect(Collectors.toList());
    }

    private Map<Object, Object> seenBy(Long transactionId, String typeName) {
        Pending pending = transactionId == null ? null : transactions.get(transactionId);
        // A pending take or clear hides the entry only from its own transaction, so other callers
        // can still read or take it before commit; under JavaSpaces, an entry taken under a
        // transaction is not available outside that transaction.
        Map<Object, Object> own = pending == null ? Map.of() : pending.view().getOrDefault(typeName, Map.of());
        if (own.isEmpty()) {
            return entries.getOrDefault(typeName, Map.of());
        }
        Map<Object, Object> seen = new LinkedHashMap<>(entries.getOrDefault(typeName, Map.of()));
        own.forEach((id, entry) -> {
            if (entry == REMOVED) {
                seen.remove(id);
            } else {
                seen.put(id, entry);
            }
        });
        return seen;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0).getClass();
    }

    /* Transactions */

    /**
     * The changes of a transaction in order, and what it has written (or REMOVED) by type and id.
     */
    private record Pending(List<Runnable> changes, Map<String, Map<Object, Object>> view) {
    }

    private void apply(Long transactionId, String typeName, Object id, Object entry, Runnable change) {
        if (transactionId == null) {
            change.run();
            save();
            return;
        }
        Pending pending = transactions.get(transactionId);
        if (pending == null) {
            throw new IllegalStateException("Unknown transaction " + transactionId);
        }
        pending.changes().add(change);
        pending.view().computeIfAbsent(typeName, t -> new LinkedHashMap<>()).put(id, entry);
    }

    synchronized long beginTransaction() {
        long id = transactionIds.incrementAndGet();
        transactions.put(id, new Pending(new ArrayList<>(), new HashMap<>()));
        return id;
    }

    synchronized boolean commit(long transactionId) {
        Pending pending = transactions.remove(transactionId);
        if (pending == null) {
            return false;
        }
        pending.changes().forEach(Runnable::run);
        log.info("space '{}' committed transaction {} with {} operations", name, transactionId, pending.changes().size());
        save();
        return true;
    }

    synchronized boolean abort(long transactionId) {
        Pending pending = transactions.remove(transactionId);
        if (pending != null) {
            log.info("space '{}' aborted transaction {}, dropping {} operations", name, transactionId, pending.changes().size());
        }
        return pending != null;
    }

    /* The store file, when space.store is set */

    private record StoredEntry(String typeName, Object id, String className, HashMap<String, Object> properties) implements Serializable {
    }

    private void save() {
        if (store == null) {
            return;
        }
        List<StoredEntry> stored = new ArrayList<>();
        entries.forEach((typeName, ofType) -> ofType.forEach((id, entry) -> stored.add(new StoredEntry(typeName, id,
                entry instanceof SpaceDocument ? null : entry.getClass().getName(), new HashMap<>(properties(entry))))));
        try {
            Files.createDirectories(store.getParent());
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(store))) {
                out.writeObject(stored);
            }
        } catch (IOException e) {
            log.error("failed to save space '{}' to {}", name, store, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        if (store == null || !Files.exists(store)) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(store))) {
            for (StoredEntry stored : (List<StoredEntry>) in.readObject()) {
                Object entry = stored.className() == null ? new SpaceDocument(stored.typeName(), stored.properties())
                        : toObject(Class.forName(stored.className()), stored.properties());
                if (stored.className() != null) {
                    describe(entry);
                }
                entries.computeIfAbsent(stored.typeName(), t -> new LinkedHashMap<>()).put(stored.id(), entry);
            }
            log.info("space '{}' loaded {} entries from {}", name, entries.values().stream().mapToInt(Map::size).sum(), store);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Can't load space '" + name + "' from " + store, e);
        }
    }

    private static Object toObject(Class<?> type, Map<String, Object> properties) throws ReflectiveOperationException {
        Object entry = type.getDeclaredConstructor().newInstance();
        for (PropertyDescriptor property : beanProperties(type)) {
            property.getWriteMethod().invoke(entry, properties.get(property.getName()));
        }
        return entry;
    }
}
