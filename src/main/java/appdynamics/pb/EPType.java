/*
 * Defines two protobuf enums, EntryPointType and ExitPointType, together with the file descriptor
 * that describes them. A static initializer builds that descriptor once from serialized descriptor
 * data when the class loads. Each enum's getDescriptor reaches it through EPType.getDescriptor and
 * picks its own entry by position. Wire numbers map to constants through forNumber, which the
 * internal value map and the deprecated valueOf(int) both call. Descriptor objects map back to
 * constants through a cached values() array indexed by descriptor position.
 */
package appdynamics.pb;

public  final class EPType {
  /**
   * Private constructor: the class holds only static members and the nested enums, so it is never
   * instantiated.
   */
  private EPType() {}
  /**
   * Adds nothing to the registry, since this class declares no extensions.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // ExtensionRegistry is a subclass of ExtensionRegistryLite, so this cast always succeeds, and
    // both overloads end in the same empty body.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Protobuf enum {@code appdynamics.pb.Agent.EntryPointType}
   */
  public enum EntryPointType
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>PHP_WEB = 0;</code>
     */
    PHP_WEB(0),
    /**
     * <code>PHP_MVC = 1;</code>
     */
    PHP_MVC(1),
    /**
     * <code>PHP_DRUPAL = 2;</code>
     */
    PHP_DRUPAL(2),
    /**
     * <code>PHP_WORDPRESS = 3;</code>
     */
    PHP_WORDPRESS(3),
    /**
     * <code>PHP_CLI = 4;</code>
     */
    PHP_CLI(4),
    /**
     * <code>PHP_WEB_SERVICE = 5;</code>
     */
    PHP_WEB_SERVICE(5),
    /**
     * <code>NODEJS_WEB = 6;</code>
     */
    NODEJS_WEB(6),
    /**
     * <code>NATIVE = 7;</code>
     */
    NATIVE(7),
    /**
     * <code>PYTHON_WEB = 8;</code>
     */
    PYTHON_WEB(8),
    /**
     * <code>WEB = 9;</code>
     */
    WEB(9),
    /**
     * <code>RUBY_WEB = 10;</code>
     */
    RUBY_WEB(10),
    /**
     * <code>RUBY_RAILS = 11;</code>
     */
    RUBY_RAILS(11),
    /**
     * Each constant stores its wire number, running 0 to 11 in declaration order.
     * getValueDescriptor and valueOf(descriptor) map between constants and descriptor values by
     * position, so the declaration order must match the value order in the descriptor.
     */
    ;

    /**
     * <code>PHP_WEB = 0;</code>
     */
    public static final int PHP_WEB_VALUE = 0;
    /**
     * <code>PHP_MVC = 1;</code>
     */
    public static final int PHP_MVC_VALUE = 1;
    /**
     * <code>PHP_DRUPAL = 2;</code>
     */
    public static final int PHP_DRUPAL_VALUE = 2;
    /**
     * <code>PHP_WORDPRESS = 3;</code>
     */
    public static final int PHP_WORDPRESS_VALUE = 3;
    /**
     * <code>PHP_CLI = 4;</code>
     */
    public static final int PHP_CLI_VALUE = 4;
    /**
     * <code>PHP_WEB_SERVICE = 5;</code>
     */
    public static final int PHP_WEB_SERVICE_VALUE = 5;
    /**
     * <code>NODEJS_WEB = 6;</code>
     */
    public static final int NODEJS_WEB_VALUE = 6;
    /**
     * <code>NATIVE = 7;</code>
     */
    public static final int NATIVE_VALUE = 7;
    /**
     * <code>PYTHON_WEB = 8;</code>
     */
    public static final int PYTHON_WEB_VALUE = 8;
    /**
     * <code>WEB = 9;</code>
     */
    public static final int WEB_VALUE = 9;
    /**
     * <code>RUBY_WEB = 10;</code>
     */
    public static final int RUBY_WEB_VALUE = 10;
    /**
     * <code>RUBY_RAILS = 11;</code>
     */
    public static final int RUBY_RAILS_VALUE = 11;


    /**
     * Returns the wire number stored at construction; for example, PHP_CLI gives 4. Here it equals
     * ordinal(), but callers should use this value for anything that is serialized.
     */
    public final int getNumber() {
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static EntryPointType valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Maps a wire number back to its constant. Any number outside 0..11, such as 12 or -1, yields
     * null rather than an exception, so callers must handle null.
     */
    public static EntryPointType forNumber(int value) {
      switch (value) {
        case 0: return PHP_WEB;
        case 1: return PHP_MVC;
        case 2: return PHP_DRUPAL;
        case 3: return PHP_WORDPRESS;
        case 4: return PHP_CLI;
        case 5: return PHP_WEB_SERVICE;
        case 6: return NODEJS_WEB;
        case 7: return NATIVE;
        case 8: return PYTHON_WEB;
        case 9: return WEB;
        case 10: return RUBY_WEB;
        case 11: return RUBY_RAILS;
        default: return null;
      }
    }

    /**
     * Exposes the number-to-constant lookup as the EnumLiteMap interface that the protobuf runtime
     * uses; the map's only method forwards to forNumber.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<EntryPointType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        EntryPointType> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<EntryPointType>() {
            public EntryPointType findValueByNumber(int number) {
              return EntryPointType.forNumber(number);
            }
          };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Looks up this constant's descriptor by ordinal(), which relies on the declaration order
      // matching the descriptor's value order.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // EntryPointType is the first enum type in the file descriptor, hence index 0; ExitPointType
      // uses index 1.
      return EPType.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a new array on every call; valueOf indexes it by
     * descriptor position.
     */
    private static final EntryPointType[] VALUES = values();

    public static EntryPointType valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Rejects a descriptor from another enum type, such as one from ExitPointType, because its
      // index would select an unrelated constant here.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number set by the constructor and returned by getNumber.
     */
    private final int value;

    private EntryPointType(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:appdynamics.pb.Agent.EntryPointType)
  }

  /**
   * Protobuf enum {@code appdynamics.pb.Agent.ExitPointType}
   */
  public enum ExitPointType
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>EXIT_HTTP = 0;</code>
     */
    EXIT_HTTP(0),
    /**
     * <code>EXIT_DB = 1;</code>
     */
    EXIT_DB(1),
    /**
     * <code>EXIT_CACHE = 2;</code>
     */
    EXIT_CACHE(2),
    /**
     * <code>EXIT_RABBITMQ = 3;</code>
     */
    EXIT_RABBITMQ(3),
    /**
     * <code>EXIT_WEBSERVICE = 4;</code>
     */
    EXIT_WEBSERVICE(4),
    /**
     * <code>EXIT_CUSTOM = 5;</code>
     */
    EXIT_CUSTOM(5),
    /**
     * <code>EXIT_JMS = 6;</code>
     */
    EXIT_JMS(6),
    /**
     * Same layout as EntryPointType, with numbers 0 to 6 in declaration order matching the second
     * enum in the file descriptor.
     */
    ;

    /**
     * <code>EXIT_HTTP = 0;</code>
     */
    public static final int EXIT_HTTP_VALUE = 0;
    /**
     * <code>EXIT_DB = 1;</code>
     */
    public static final int EXIT_DB_VALUE = 1;
    /**
     * <code>EXIT_CACHE = 2;</code>
     */
    public static final int EXIT_CACHE_VALUE = 2;
    /**
     * <code>EXIT_RABBITMQ = 3;</code>
     */
    public static final int EXIT_RABBITMQ_VALUE = 3;
    /**
     * <code>EXIT_WEBSERVICE = 4;</code>
     */
    public static final int EXIT_WEBSERVICE_VALUE = 4;
    /**
     * <code>EXIT_CUSTOM = 5;</code>
     */
    public static final int EXIT_CUSTOM_VALUE = 5;
    /**
     * <code>EXIT_JMS = 6;</code>
     */
    public static final int EXIT_JMS_VALUE = 6;


    public final int getNumber() {
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static ExitPointType valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Returns null for any number outside 0..6; for example, forNumber(7) is null even though 7 is
     * a valid EntryPointType number.
     */
    public static ExitPointType forNumber(int value) {
      switch (value) {
        case 0: return EXIT_HTTP;
        case 1: return EXIT_DB;
        case 2: return EXIT_CACHE;
        case 3: return EXIT_RABBITMQ;
        case 4: return EXIT_WEBSERVICE;
        case 5: return EXIT_CUSTOM;
        case 6: return EXIT_JMS;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<ExitPointType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        ExitPointType> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<ExitPointType>() {
            public ExitPointType findValueByNumber(int number) {
              return ExitPointType.forNumber(number);
            }
          };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Looks up by ordinal(), so the constant order must stay aligned with the descriptor's value
      // order.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // Index 1 selects the second enum type declared in the file.
      return EPType.getDescriptor().getEnumTypes().get(1);
    }

    private static final ExitPointType[] VALUES = values();

    public static ExitPointType valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private ExitPointType(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:appdynamics.pb.Agent.ExitPointType)
  }


  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the descriptor built in the static block below; it is non-null once class
    // initialization has finished.
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor of the whole file, split across concatenated string literals; the
    // characters are encoded descriptor bytes, not readable text.
    java.lang.String[] descriptorData = {
      "\n\014EPType.proto\022\024appdynamics.pb.Agent*\302\001\n" +
      "\016EntryPointType\022\013\n\007PHP_WEB\020\000\022\013\n\007PHP_MVC" +
      "\020\001\022\016\n\nPHP_DRUPAL\020\002\022\021\n\rPHP_WORDPRESS\020\003\022\013\n" +
      "\007PHP_CLI\020\004\022\023\n\017PHP_WEB_SERVICE\020\005\022\016\n\nNODE" +
      "JS_WEB\020\006\022\n\n\006NATIVE\020\007\022\016\n\nPYTHON_WEB\020\010\022\007\n\003" +
      "WEB\020\t\022\014\n\010RUBY_WEB\020\n\022\016\n\nRUBY_RAILS\020\013*\202\001\n\r" +
      "ExitPointType\022\r\n\tEXIT_HTTP\020\000\022\013\n\007EXIT_DB\020" +
      "\001\022\016\n\nEXIT_CACHE\020\002\022\021\n\rEXIT_RABBITMQ\020\003\022\023\n\017" +
      "EXIT_WEBSERVICE\020\004\022\017\n\013EXIT_CUSTOM\020\005\022\014\n\010EX" +
      "IT_JMS\020\006B\020\n\016appdynamics.pb"
    };
    // Parses that data into a FileDescriptor with an empty dependency array, because the file
    // refers to no other descriptors. This runs once during class initialization, before any
    // getDescriptor call can return.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
          descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
