#!/bin/bash
# Construit ValbeTro et passe ses tests dans l'application elle-même, à côté du remplaçant du
# service web (stubs/), sous Xvfb, dans des espaces de noms réseau et processus à part : le
# programme cherche un proxy SIP en multicast sur toutes les interfaces et tue des processus par
# leur nom pendant l'installation d'un service.
set -e
cd "$(dirname "$0")"
if [ "$1" != "--dedans" ]; then
	# hors de l'espace de noms : le réseau sert à télécharger Maven et les dépendances
	./mvnw -B -q clean verify -DskipTests
	exec unshare --net --pid --fork --mount-proc "$0" --dedans
fi
ip link set lo up
# dossier de travail des tests : ValbeTro.tests ; les services s'installent dans son parent
nettoyer() { rm -rf ValbeTro.tests/valbetro*.properties ValbeTro.tests/custom ValbeTro.tests/tmpCallBox callbox thinkrobusiness custom thinkrosupport teamviewer; }
nettoyer
trap nettoyer EXIT
cp -r stubs ValbeTro.tests/target/stubs
java stubs/ServeurManager.java ValbeTro.tests/target/stubs/donnees.txt > ValbeTro.tests/target/stubs.log 2>&1 &
Xvfb -displayfd 5 -screen 0 1280x900x24 5> ValbeTro.tests/target/xvfb.num 2> /dev/null &
while [ ! -s ValbeTro.tests/target/xvfb.num ]; do sleep 0.1; done
export DISPLAY=:$(cat ValbeTro.tests/target/xvfb.num)
# compte du remplaçant déjà connu : pas de fenêtre de connexion au démarrage
printf 'LOGIN=client\nPASS=secret\ndroits=USER\nproxy=AUTO\n' > ValbeTro.tests/valbetro.properties
./mvnw -B -o verify
