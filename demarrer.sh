#!/bin/bash
# Démarre ValbeTro construit (./mvnw verify) depuis son dossier de travail, et le relance tant qu'il
# se termine par un redémarrage du workbench (code 23).
# Dossier de travail : $VALBETRO_DOSSIER (par défaut ~/.valbetro/ValbeTro) ; les services s'installent dans son parent.
# Serveur : $VALBETRO_URL (par défaut le remplaçant de stubs/ sur http://127.0.0.1:8765/).
produit="$(cd "$(dirname "$0")" && pwd)/ValbeTro.product/target/products/valbetro/linux/gtk/$(uname -m)"
dossier="${VALBETRO_DOSSIER:-$HOME/.valbetro/ValbeTro}"
mkdir -p "$dossier" && cd "$dossier" || exit 1
while true; do
	java -Dvalbetro.url="${VALBETRO_URL:-http://127.0.0.1:8765/manager-api.php}" \
		-jar "$produit"/plugins/org.eclipse.equinox.launcher_*.jar -data "$dossier/.espace" -clearPersistedState "$@"
	code=$?
	[ $code -eq 23 ] || exit $code
done
