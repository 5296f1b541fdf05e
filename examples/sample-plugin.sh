# Sample script for PluginExample: one bash function for each lifecycle method of the plugin.

register() { echo "registered"; }
unregister() { echo "unregistered"; }
cleanup() { echo "cleaned up"; }
onStart() { echo "started"; }
onStop() { echo "stopped"; }
deflate() { echo "deflated"; }

# $1 is the database user and $2 its password, from the plugin's credentials file.
execute() {
    read -r load1 load5 load15 _ < /proc/loadavg
    printf '{"publishData": [{"topic": "load", "value": %s, "load5": %s, "load15": %s}, {"topic": "dbUser", "value": "%s"}]}\n' \
        "$load1" "$load5" "$load15" "$1"
}
