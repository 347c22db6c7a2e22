package unnamed;

import com.bd.rstun.util.ConfigUtil;

import kotlin.jvm.functions.Function0;

/** Initializer for lazy(): the shared ConfigUtil. */
public final class ConfigFactory implements Function0<ConfigUtil> {
    public static final ConfigFactory INSTANCE = new ConfigFactory();

    @Override
    public ConfigUtil invoke() {
        return ConfigUtil.Companion.getInstance();
    }
}
